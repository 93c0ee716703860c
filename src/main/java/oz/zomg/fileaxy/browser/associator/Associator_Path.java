/*
 * Groups files into series keyed by their full parent path name and also serves as the target of
 * folder actions for those paths. Each key maps to a SeriesController_Path in the inherited series
 * map. add creates or reveals the series for a path, and wakingAssociate adds one for each
 * imported path after the normal association. The child-folder methods pick every entry whose key
 * is the given path or lies beneath it, then count, collect, remove, minimize or select those
 * series. show, has and get look series up by a File's absolute path.
 */
package oz.zomg.fileaxy.browser.associator;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.folder.ChildDirectoryActionable;
import oz.zomg.fileaxy.core.folder.DirectoryActionable;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;
import oz.zomg.fileaxy.gui.factory.ScrollPopperButtonFactory;
import oz.zomg.fileaxy.gui.factory.ToolButtonFactory;

public class Associator_Path extends AAssociator_Series_Ui<String>
implements DirectoryActionable, ChildDirectoryActionable
{
	/**
	 * Orders series components by comparing their toString text as case-insensitive, slash-aware
	 * path names.
	 */
	private static final Comparator<Component> _SC_COMPONENT_COMPARATOR=
			Comparator.comparing(Component::toString, PathNameUtil.SLASH_AWARE_CI_PATH_NAME_COMPARATOR);

	private final Map<String, SeriesControllable> fParentPathName_to_SeriesControlMap=getScMap();

	Associator_Path(final FilesBrowser browser)
	{
		super(browser,
				"Files are grouped by their locating path on drive media",
				RfComparators.ESortBy.CI_NAME,
				EnumSet.of(RfComparators.ESortBy.CHECKSUM, RfComparators.ESortBy.PATH_NAME, RfComparators.ESortBy.PATH_ALPHANUM),
				String.class,
				RfComparators.CI_PPN_CI_NAME_COMPARATOR,
				_SC_COMPONENT_COMPARATOR);
	}

	@Override
	public EAssociation getPurpose()
	{return EAssociation.PATH;}

	@Override
	public void addToolComponents(final Container container, final boolean dismissable)
	{
		container.add(ScrollPopperButtonFactory.createPath_SPB(this));
		container.add(GuiFactory.createSlop());
		container.add(ToolButtonFactory.createPath_RefreshPopperButton(this));
		container.add(new JButton_DismissableHelp(
				JButton_DismissableHelp.EBorder.WEST,
				"<HTML>Update what is shown below with<BR>actual, visible files on drive media", dismissable));
	}

	@Override
	void wakingAssociate(final Regfi[] regfis)
	{
		super.wakingAssociate(regfis);
		// Runs after the inherited association so that imported paths which received no files
		// still get a visible series; add leaves an existing series in place and only makes it
		// visible.
		getFilesBrowser().getPathsImported().stream().forEach(this::add);
	}

	@Override
	SeriesControllable apply(final FilesBrowser browser, final String key)
	{
		// Routed through createScp so series built here and in add are constructed the same way,
		// with this associator passed in.
		return createScp(key);
	}

	@Override
	public String provideKey(final Regfi regfi)
	{
		// The full parent path rather than the folder name, so two folders with the same name on
		// different paths stay in separate series.
		return regfi.getParentPathName();
	}

	@Override
	public int countChildrenFCs(final String pathName)
	{
		// Sums getCount over every series whose key is pathName itself or a child of it.
		return fParentPathName_to_SeriesControlMap.entrySet().stream()
				.filter(e -> PathNameUtil.isEqualOrChild(pathName, e.getKey())).map(Map.Entry::getValue)
				.mapToInt(SeriesControllable::getCount).sum();
	}

	@Override
	public Regfi[] getChildRfs(final String pathName)
	{
		return fParentPathName_to_SeriesControlMap.entrySet().stream()
				.filter(e -> PathNameUtil.isEqualOrChild(pathName, e.getKey())).map(Map.Entry::getValue)
				.flatMap(SeriesControllable::stream)
				.toArray(Regfi.ARRAY_FACTORY);
	}

	@Override
	public void removeChildrenFCs(final String pathName)
	{
		// The matching series and their file total are gathered first, and the commander is only
		// called after the loop over the map has finished.
		int count=0;
		final Stream.Builder<SeriesControllable> b=Stream.builder();
		for(final Map.Entry<String, SeriesControllable> e : fParentPathName_to_SeriesControlMap.entrySet())
		{
			if(PathNameUtil.isEqualOrChild(pathName, e.getKey()))
			{
				final SeriesControllable sc=e.getValue();
				count+=sc.getCount();
				b.accept(sc);
			}
		}
		final Commander commander=getFilesBrowser().getCommander();
		// Example: if matches hold 40 of 100 inventory files, each matching series' copied files
		// are removed; if they hold all 100, a single removeAll is used instead.
		if(count<getFilesBrowser().getInventory().getCount())
			b.build().map(SeriesControllable::copyRfs).forEach(commander::remove);
		else
			commander.removeAll();
	}

	@Override
	public void minimizeChildrenFCs(final String pathName)
	{
		fParentPathName_to_SeriesControlMap.entrySet().stream()
				.filter(e -> PathNameUtil.isEqualOrChild(pathName, e.getKey())).map(Map.Entry::getValue)
				.forEach(sc -> sc.minimizeSeries(true));
	}

	@Override
	public void selectChildrenFCs(final String pathName)
	{
		fParentPathName_to_SeriesControlMap.entrySet().stream()
				.filter(e -> PathNameUtil.isEqualOrChild(pathName, e.getKey())).map(Map.Entry::getValue)
				.map(SeriesController_Path.class::cast)
				.forEach(scp -> scp.selectSeries(true));
	}

	private static SeriesController_Path[] _getCaseInsensitiveScps(
			final File file, final Stream<Map.Entry<String, SeriesControllable>> stream)
	{
		final String pn=file.getAbsolutePath();
		// Compares keys to the absolute path ignoring case, so every series whose path differs
		// only in letter case is returned.
		return stream.filter(e -> PathNameUtil.isEqual_IgnoreCase(e.getKey(), pn)).map(Map.Entry::getValue)
				.toArray(SeriesController_Path[]::new);
	}

	@Override
	@Deprecated
	public void show(final File file)
	{
		final FilesBrowser fb=getFilesBrowser();
		final String pn=file.getAbsolutePath();
		// An exact-case key match switches to the path tab before any scrolling.
		if(fParentPathName_to_SeriesControlMap.containsKey(pn))
		{
			fb.getCommander().viewTab(JTabs_Thumbler.EView.PATH_TAB);
			final SeriesControllable sc=fParentPathName_to_SeriesControlMap.get(pn);
			if(SwingUtilities.windowForComponent(sc.getComponent())==null)
			{
				//Not shown in any window; try another series whose path differs only by case.
				for(final SeriesController_Path scp
						: _getCaseInsensitiveScps(file, fParentPathName_to_SeriesControlMap.entrySet().stream()))
					if(scp!=sc)
					{
						// The variant's own text is looked up again as a key and used only if that
						// component sits in a window; if no variant qualifies, the method returns
						// without scrolling.
						final String scpt=scp.toString();
						if(fParentPathName_to_SeriesControlMap.containsKey(scpt)&&
								SwingUtilities.windowForComponent(fParentPathName_to_SeriesControlMap.get(scpt).getComponent())!=null)
						{
							fb.getScrollery().scrollTo(scp);
							return;
						}
					}
			}
			else
				fb.getScrollery().scrollTo(sc);
		}
		else
		{
			//Descend into the only child folder, if there is exactly one.
			final FileFilter ff=fb.getPersister().recallDirectoryFF();
			// Child folders are listed through the directory filter recalled from the persister.
			final File[] subdirs=FolderCentral.getFolder(file).listChildFolders(ff);
			// A null listing or zero or several children stops here; a single child recurses, so a
			// chain of lone subfolders is followed down until one has a series.
			if(subdirs!=null&&subdirs.length==1)
				show(subdirs[0]);
		}
	}

	@Override
	public boolean has(final File file)
	{
		// A null file reports false instead of failing on getAbsolutePath.
		if(file==null)
			return false;
		final String pn=file.getAbsolutePath();
		return fParentPathName_to_SeriesControlMap.containsKey(pn);
	}

	private SeriesController_Path createScp(final String pathName)
	{
		return new SeriesController_Path(getFilesBrowser(), pathName, this,
				getSeriesOrdering().getComponentComparator());
	}

	public void add(final String pathName)
	{
		if(!fParentPathName_to_SeriesControlMap.containsKey(pathName))
		{
			// A new series is put in the map before its component joins the ordered container,
			// with its folder's child list refreshed first.
			final SeriesController_Path scp=createScp(pathName);
			fParentPathName_to_SeriesControlMap.put(pathName, scp);
			scp.getFolder().refreshChildFolders();
			scp.getComponent().setVisible(true);
			getOrderedFileDropContainer().add(scp.getComponent());
		}
		else
		{
			final SeriesControllable sc=fParentPathName_to_SeriesControlMap.get(pathName);
			// A known path only has its component made visible again; no second series is created.
			sc.getComponent().setVisible(true);
		}
	}

	public SeriesController_Path get(final File file)
	{
		final String pn=file.getAbsolutePath();
		// Returns null when no series exists for that absolute path.
		return (SeriesController_Path)fParentPathName_to_SeriesControlMap.get(pn);
	}

	public static SeriesController_Path get(final FilesBrowser browser, final File file)
	{
		// The cast throws ClassCastException if the PATH associator is not an Associator_Path.
		final Associator_Path associatorCast=(Associator_Path)browser.getAssociatorCast(EAssociation.PATH);
		// For an unknown path a new controller is returned without being put in the map or added
		// to any container.
		return associatorCast.has(file)?associatorCast.get(file):associatorCast.createScp(file.getAbsolutePath());
	}
}
