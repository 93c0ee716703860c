/*
 * Holds one notifier per value type that GlobalPersister changes can carry: Boolean, Integer and
 * File mutations, plus a Memorium notifier. The package-private getters return each notifier with
 * its fire methods, so only code in this package, such as CommanderUtil, can raise changes. The
 * public getters return the same objects typed as Notifiable of a Listenable, so outside code can
 * only subscribe. The constructor is package-private, so instances are created within the package.
 */
package oz.zomg.fileaxy.core;

import java.io.File;

import oz.zomg.fileaxy._common.event.Memorium;
import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.event.Notification;

/**
 * Central location for all GlobalPersister notifications.
 */
public class GlobalNotification
{
    /**
     * Keys sent with each notification. The value type follows from which notifier carries the
     * key: CommanderUtil sends TRASH_PATH with a File, MENU_PREVU_HxW_PIXELS with an Integer, and
     * the decoder and display keys with a Boolean.
     */
    public enum EMutation implements Mutator.Mutable
    {
        //value is often 'Boolean' unless otherwise documented
        TRASH_PATH,
        MENU_PREVU_HxW_PIXELS,

        DECODER_AWT_IS_USED,
        DECODER_IMAGE_MAGICK_IS_USED,
        DECODER_GRAPHICS_MAGICK_IS_USED,
        DECODER_SIPS_IS_USED,
        DECODER_FFMPEG_IS_USED,
        DECODER_HASH_IS_USED,

        DISPLAY_IS_DATED,
        DISPLAY_IS_AGED,
        DISPLAY_IS_CREATED,
        DISPLAY_IS_NAMED,
        DISPLAY_IS_PARENTED,
        DISPLAY_IS_VOLUMED,
        DISPLAY_IS_SIZED,
        DISPLAY_IS_OWNED,

        DISPLAY_IS_MIMED,
        DISPLAY_IS_DIMENSIONED,
        DISPLAY_IS_META,
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Package-visible to disallow external instance.
     */
    GlobalNotification()
    {}

    /**
     * Each notifier is created once and shared between its firing getter and its publishing
     * getter, so a listener added through a publisher hears every fire on the matching notifier.
     */
    private final Mutator.Notifier<GlobalPersister, EMutation, Boolean> fNotifier_BooleanMutation = new Mutator.Notifier<>();
    private final Mutator.Notifier<GlobalPersister, EMutation, Integer> fNotifier_IntegerMutation = new Mutator.Notifier<>();
    private final Mutator.Notifier<GlobalPersister, EMutation, File> fNotifier_DirOrFileMutation = new Mutator.Notifier<>();
    private final Memorium.Notifier fNotifier_Memorial = new Memorium.Notifier();

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /*
    * Use these for access to notify() calls.
    */
    Mutator.Notifier<GlobalPersister, EMutation, Boolean> getNotifier_BooleanMutation()
    { return fNotifier_BooleanMutation; }

    /**
     * Integer-valued changes, such as the masked preview size from CommanderUtil.
     */
    Mutator.Notifier<GlobalPersister, EMutation, Integer> getNotifier_IntegerMutation()
    { return fNotifier_IntegerMutation; }

    /**
     * File-valued changes, such as a trash folder that has passed CommanderUtil's writability and
     * critical-directory checks.
     */
    Mutator.Notifier<GlobalPersister, EMutation, File> getNotifier_DirOrFileMutation()
    { return fNotifier_DirOrFileMutation; }

    Memorium.Notifier getNotifier_Memorial()
    { return fNotifier_Memorial; }

    /////////////////////////////////////////////

    /*
    * Use these for access to addListener() api.
    */
    public Notification.Notifiable<Mutator.Listenable<GlobalPersister, EMutation, Boolean>> getPublisher_Boolean()
    { return fNotifier_BooleanMutation; }

    /**
     * Public subscription view of the Integer notifier; it is the same object that
     * getNotifier_IntegerMutation returns.
     */
    public Notification.Notifiable<Mutator.Listenable<GlobalPersister, EMutation, Integer>> getPublisher_Integer()
    { return fNotifier_IntegerMutation; }

    public Notification.Notifiable<Mutator.Listenable<GlobalPersister, EMutation, File>> getPublisher_DirOrFile()
    { return fNotifier_DirOrFileMutation; }

    public Notification.Notifiable<Memorium.Listenable> getPublisher_Memorial()
    { return fNotifier_Memorial; }

}///////////////////////////////////////////////////////////////////////////////////////////////
