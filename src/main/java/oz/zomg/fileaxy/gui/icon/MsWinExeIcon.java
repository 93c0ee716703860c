/*
 * Stands in for a Windows program's 32-pixel shell icon and reads it once in the background.
 * getIcon returns one instance per absolute path from a shared map. The first paint in the UNKNOWN
 * state queues a ShellImageReadTask on the media daemon worker and registers the painting
 * component. Until the read ends an X in the read color is drawn, on failure an X in the non-exist
 * color, and on success the image. The volatile fields carry the state between the painting thread
 * and the worker.
 */
package oz.zomg.fileaxy.gui.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.TheRepVal;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.keyvalue.TandemHashMap;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.task.TheWorker;

/**
 * icon of an MS-Windows program, read from the shell in the background
 */
public class MsWinExeIcon implements Icon {

	private static final int _WIDTHxHEIGHT = 32;

	private static final Map<String/* absolute path */, Icon> _PN_TO_ICON_MAP = new TandemHashMap<>(
			String.class, Icon.class );

	/**
	 * interned
	 */
	private final String fParentPathName;
	private final String fFileName;

	/**
	 * non-null once the task has read the image
	 */
	private volatile Image vImage = null;
	/**
	 * TRUE if the image couldn't be read
	 */
	private volatile Util.ETriState vFailEnum = Util.ETriState.UNKNOWN;

	/**
	 * pending read task, if any
	 */
	private volatile ShellImageReadTask vShellImageReadTask = null;

	private MsWinExeIcon( File aImagePathFile ) {
		this( aImagePathFile.getAbsolutePath() );
	}

	private MsWinExeIcon( String aLogicalAppFileExePathName ) {
		this( PathNameUtil.getParentPathName( aLogicalAppFileExePathName ),
				PathNameUtil.getName( aLogicalAppFileExePathName ) );
	}

	private MsWinExeIcon( String aAbsoluteParentPathName, String aFileName ) {
		assert ( ExtensionsUtil.isMsWinProgram(
				ExtensionsUtil.getExtension( aFileName ) ) );

		// Interning lets icons in one directory share a single parent string.
		fParentPathName = aAbsoluteParentPathName.intern();
		fFileName = aFileName;
	}

	@Override
	public int getIconWidth() {
		return _WIDTHxHEIGHT;
	}

	@Override
	public int getIconHeight() {
		return _WIDTHxHEIGHT;
	}

	@Override
	public void paintIcon( Component aC, Graphics aG, int aX, int aY ) {

		Color xColor;
		switch ( vFailEnum ) {
		case UNKNOWN:
			xColor = Constants.COLOR_READ;
			// The volatile field is copied once so this task still receives the component even if
			// run() clears the field meanwhile.
			ShellImageReadTask task = vShellImageReadTask;
			if ( task == null ) {
				task = vShellImageReadTask = new ShellImageReadTask();
				TheWorker.offerMediaDaemonWork( task );
			}
			task.add( aC );
			if ( vFailEnum != Util.ETriState.UNKNOWN ) {
				// the read ended before this component was kept, so it is repainted here
				TheRepVal.repaint( aC );
			}
			break;

		case TRUE:
			xColor = Constants.COLOR_NON_EXIST;
			break;

		case FALSE:
			assert ( vImage != null );
			aG.drawImage( vImage, aX, aY, null );
			return;

		default:
			throw new IllegalArgumentException();
		}

		// Draws both diagonals of the 32-pixel box: at (10,10) the lines run from (10,10) to
		// (42,42) and from (42,10) to (10,42).
		final int x1 = aX + getIconWidth();
		final int y1 = aY + getIconHeight();
		final Color cSave = aG.getColor();
		aG.setColor( xColor );
		aG.drawLine( aX, aY, x1, y1 );
		aG.drawLine( x1, aY, aX, y1 );
		aG.setColor( cSave );
	}

	@Override
	public String toString() {
		return fFileName;
	}

	// END-API

	static Icon getIcon( File aImagePathFile ) {
		final Icon retval;
		// Synchronized so concurrent callers for one path get the same instance.
		synchronized ( _PN_TO_ICON_MAP ) {
			retval = _PN_TO_ICON_MAP.computeIfAbsent( aImagePathFile.getAbsolutePath(),
					MsWinExeIcon::new );
		}
		return retval;
	}

	private class ShellImageReadTask extends Tasklette.ACancelTask {
		private final Set<Component> fRepaintComponentSet = SetFactory.createHashing();

		private ShellImageReadTask() {
			super( "Shelling icon" );
		}

		/**
		 * component to repaint once the image is read
		 */
		private void add( Component aC ) {
			synchronized ( fRepaintComponentSet ) {
				fRepaintComponentSet.add( aC );
			}
		}

		@Override
		public void run() {
			final File imPslf;
			// The read is tried only when the parent directory exists and the file exists and is
			// readable; otherwise vImage stays null and the state becomes TRUE.
			if ( new File( fParentPathName ).exists()
					&& ( imPslf = new File( fParentPathName, fFileName ) ).exists()
					&& imPslf.canRead() ) {
				vImage = IconFactory2.getShellImage( imPslf );
			}

			// The state is set before the task field is cleared and the components are repainted,
			// so those repaints draw the final result; FALSE means the read succeeded.
			vFailEnum = vImage != null ? Util.ETriState.FALSE : Util.ETriState.TRUE;
			vShellImageReadTask = null;
			synchronized ( fRepaintComponentSet ) {
				fRepaintComponentSet.forEach( TheRepVal::repaint );
			}
		}
	}
}
