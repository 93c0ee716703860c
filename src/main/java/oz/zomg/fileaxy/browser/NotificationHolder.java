/*
 * Holds one notifier for each kind of event that a FilesBrowser emits. The package-private getters
 * return the full notifier objects, and the public getters return the same objects typed only as
 * Notification.Notifiable. Listeners registered through either reach the same notifier. The two
 * enable helpers tie a Swing component's enabled state to inventory status events.
 * clearAllListeners empties every notifier at once.
 */
package oz.zomg.fileaxy.browser;

import java.awt.Component;
import java.io.File;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.event.Elementor;
import oz.zomg.fileaxy._common.event.Memorium;
import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.event.Notification;
import oz.zomg.fileaxy._common.event.Reseter;
import oz.zomg.fileaxy._common.event.Selectator;
import oz.zomg.fileaxy.core.file.Regfi;

public class NotificationHolder extends AFBer
{
	/**
	 * Keys naming which piece of browser state changed, passed as the event argument of each
	 * Mutator notification together with its Boolean, Integer, status, file or search-predicate
	 * value.
	 */
	public static enum EStateMutation	implements Mutator.Mutable
	{
		FILE_SCROLL,
		INVENTORY_STATUS,
		SEARCH_PREDICATE,
		THUMBNAIL_HxW_PIXEL,
		THUMBNAIL_IS_HI_QUALITY,
		THUMBNAIL_IS_TEXTABLE,
		FILE_IS_MINIMIZED,
		FILE_IS_DATE_TIMED,
		FILE_IS_AGED,
		FILE_IS_CREATED,
		FILE_IS_NAMED,
		FILE_IS_PARENTED,
		FILE_IS_VOLUMED,
		FILE_IS_SIZED,
		FILE_IS_OWNED,
		FILE_IS_MIMED,
		FILE_IS_DIMENSIONED,
		FILE_IS_SHADED,
		SYM_LINK_IS_FOLLOWED,
		HIDDEN_IS_IMPORTED,
		USER_NOTE_IS_CHANGED
	}

	
	
	/**
	 * The first two notifiers carry no payload type parameter. The next three carry directory
	 * files or Regfi elements and selections. The five Mutator notifiers below each fix the value
	 * type sent with an EStateMutation key.
	 */
	private final Memorium.Notifier				fNotifier_Memorial;
	private final Reseter.Notifier				fNotifier_Reset;
	
	private final Elementor.Notifier<File>		fNotifier_DirElements;
	private final Elementor.Notifier<Regfi>		fNotifier_RfElements;
	private final Selectator.Notifier<Regfi>	fNotifier_RfSelection;

	private final Mutator.Notifier<FilesBrowser, EStateMutation, Boolean>
												fNotifier_BooleanMutation;
	private final Mutator.Notifier<FilesBrowser, EStateMutation, Integer>
												fNotifier_IntegerMutation;
	private final Mutator.Notifier<FilesBrowser, EStateMutation, Inventory.EInventoryStatus>
												fNotifier_InventoryMutation;
	private final Mutator.Notifier<FilesBrowser, EStateMutation, Regfi>
												fNotifier_ScrollMutation;
	private final Mutator.Notifier<FilesBrowser, EStateMutation, Searcher.SearchPredicator>
												fNotifier_SearchMutation;

	
	
	/**
	 * Each notifier is created empty and owned by this holder for the life of the browser.
	 */
	NotificationHolder(FilesBrowser filesBrowser)
	{
		super(filesBrowser);
		
		fNotifier_Memorial					= new Memorium.Notifier();
		fNotifier_Reset						= new Reseter.Notifier();

		fNotifier_DirElements				= new Elementor.Notifier<>();
		fNotifier_RfElements				= new Elementor.Notifier<>();
		fNotifier_RfSelection				= new Selectator.Notifier<>();
		
		fNotifier_BooleanMutation			= new Mutator.Notifier<>();
		fNotifier_IntegerMutation			= new Mutator.Notifier<>();
		fNotifier_InventoryMutation			= new Mutator.Notifier<>();
		fNotifier_ScrollMutation			= new Mutator.Notifier<>();
		fNotifier_SearchMutation			= new Mutator.Notifier<>();
	}
	
	Memorium.Notifier							getNotifier_Memorial()			{ return fNotifier_Memorial; }
	Reseter.Notifier							getNotifier_Reset()				{ return fNotifier_Reset; }

	Elementor.Notifier<Regfi>					getNotifier_RfElements()		{ return fNotifier_RfElements; }
	Selectator.Notifier<Regfi>					getNotifier_RfSelection()		{ return fNotifier_RfSelection; }

	Mutator.Notifier<FilesBrowser, EStateMutation, Boolean>
												getNotifier_BooleanMutation()	{ return fNotifier_BooleanMutation; }
	Mutator.Notifier<FilesBrowser, EStateMutation, Integer>
												getNotifier_IntegerMutation()	{ return fNotifier_IntegerMutation; }
	Mutator.Notifier<FilesBrowser, EStateMutation, Inventory.EInventoryStatus>
												getNotifier_InventoryMutation()	{ return fNotifier_InventoryMutation; }
	Mutator.Notifier<FilesBrowser, EStateMutation, Regfi>
												getNotifier_ScrollMutation()	{ return fNotifier_ScrollMutation; }
	Mutator.Notifier<FilesBrowser, EStateMutation, Searcher.SearchPredicator>
												getNotifier_SearchMutation()	{ return fNotifier_SearchMutation; }

	
	
	/**
	 * Public views return the same objects as the package-private getters. Outside code gets the
	 * Notifiable type, while code in this package keeps the full Notifier type.
	 */
	public Notification.Notifiable<Memorium.Listenable>								getPublisher_Memorial()			{ return fNotifier_Memorial; }
	public Notification.Notifiable<Reseter.Resetable>								getPublisher_Reset()			{ return fNotifier_Reset; }

	public Notification.Notifiable<Elementor.Listenable<Regfi>>						getPublisher_RfElements()		{ return fNotifier_RfElements; }
	public Notification.Notifiable<Selectator.Listenable<Regfi>>					getPublisher_RfSelection()		{ return fNotifier_RfSelection; }
	
	public Notification.Notifiable<Mutator.Listenable<FilesBrowser, EStateMutation, Boolean>>
																					getPublisher_Boolean()			{ return fNotifier_BooleanMutation; }
	public Notification.Notifiable<Mutator.Listenable<FilesBrowser, EStateMutation, Integer>>
																					getPublisher_Integer()			{ return fNotifier_IntegerMutation; }
	public Notification.Notifiable<Mutator.Listenable<FilesBrowser, EStateMutation, Inventory.EInventoryStatus>>
																					getPublisher_Inventory()		{ return fNotifier_InventoryMutation; }
	public Notification.Notifiable<Mutator.Listenable<FilesBrowser, EStateMutation, Regfi>>
																					getPublisher_Scroll()			{ return fNotifier_ScrollMutation; }
	public Notification.Notifiable<Mutator.Listenable<FilesBrowser, EStateMutation, Searcher.SearchPredicator>>
																					getPublisher_Search()			{ return fNotifier_SearchMutation; }
    
	/**
	 * Lists all ten notifier fields. A notifier added later must also be listed here, or its
	 * listeners survive the clear.
	 */
	void clearAllListeners()
	{
		Stream.of(
			fNotifier_Memorial,
			fNotifier_Reset,
			fNotifier_DirElements,
			fNotifier_RfElements,
			fNotifier_RfSelection,
			fNotifier_BooleanMutation,
			fNotifier_IntegerMutation,
			fNotifier_InventoryMutation,
			fNotifier_ScrollMutation,
			fNotifier_SearchMutation)
		.forEach(Notification.ANotifier::clearAllListeners);
	}
	
	
	public void enableWhenInventoryNonEmpty(Component component)
	{
		// Sets the initial state first, because the listener only reacts to later status changes.
		component.setEnabled(!getFilesBrowser().getInventory().isEmpty());
		// The cast fixes the lambda's functional interface for addListener. The listener keeps a
		// reference to the component until clearAllListeners runs.
		getPublisher_Inventory().addListener((Mutator.Listenable<FilesBrowser, EStateMutation, Inventory.EInventoryStatus>)
			(sender, event, inventoryStatus) -> component.setEnabled(inventoryStatus != Inventory.EInventoryStatus.EMPTY));
	}
	
	public void enableWhenInventorySelection(Component component)
	{
		component.setEnabled(getFilesBrowser().getInventory().isSelection());
		// Only ONE_SELECTED and MANY_SELECTED enable the component; any other status, EMPTY
		// included, disables it.
		getPublisher_Inventory().addListener((Mutator.Listenable<FilesBrowser, EStateMutation, Inventory.EInventoryStatus>)
			(sender, event, inventoryStatus)	-> component.setEnabled(
				inventoryStatus == Inventory.EInventoryStatus.ONE_SELECTED ||
				inventoryStatus == Inventory.EInventoryStatus.MANY_SELECTED));
	}

}
