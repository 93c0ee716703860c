/*
 * A toggle button that shows one file as a tile of text details and a thumbnail icon, driven by a
 * short of show bits that getShowBits builds from a configuration and the associator's purpose.
 * The constructor sets text and icon from those bits, then marks missing, alphanumerically
 * sequenced and promoted files by border, color and font. Each setter flips one bit and rebuilds
 * only what depends on it: the text, the icon, or the shading swatch through a repaint. Minimizing
 * blanks text and icon, and so does leaving the component tree; addNotify rebuilds them. Clicks
 * and pop-ups reach the browser found among the tile's parents at the time, so the tile holds no
 * browser of its own.
 */
package oz.zomg.fileaxy.core.file.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.inum.OrdinalBit16;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Ui;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfTextUtil;
import oz.zomg.fileaxy.core.file.TheFileRanger;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_Rf;

/**
 * Toggle button for one file in every view except Reorder. Its display flags are packed into one
 * short of show bits instead of a field each. A click selects the file and scrolls to it, and a
 * right-click pops up the file's menu.
 */
public class Component_FileControlLite extends JToggleButton implements FileControllable, FileControllable.Providable, ActionListener
{
    /**
     * Ordinals are bit positions within the show bits.
     */
    private enum _EShow implements OrdinalBit16
    {
        /**
         * Fourteen flags with ordinals 0 to 13, so all fit in the 16 bits of a short. TIME is the
         * alternative to DATE_TIME that getShowBits picks, and the two are never both set by it.
         */
        NAME, PARENT, VOLUME, SIZE, DATE_TIME, TIME, AGE, CREATION, OWNER, MIME, DIMENSION, SHADING, ICON, HI_QUALITY
    }

    /**
     * getMinimumSize hands this same instance to every tile.
     */
    private static final Dimension _MINIMIZED_DIM = new Dimension( 16, 16 );
    /**
     * Height of the shading swatch painted across the top of the tile.
     */
    private static final int _SWATCH_PIX = 4;

    private final Regfi fRegFile;
    /**
     * Packed display flags; the setters below change them one bit at a time.
     */
    private short mShowBits;
    /**
     * Can stay nonzero while the ICON bit is off, so that a size is kept while previews are
     * hidden.
     */
    private int mThumbnailPixelSize;
    /**
     * mIsSelected is what isSelected returns; the button model is only pushed to match it in
     * setSelected.
     */
    private boolean mIsMinimized=false, mIsSelected=false;


    public Component_FileControlLite( final Regfi pRegFile, final short pShowBits, final int pThumbnailPixelSize )
    {
        AwtAccessorUtil.nilContainer( this );
        AwtAccessorUtil.selfLocking( this );

        fRegFile = pRegFile;
        mShowBits = pShowBits;
        mThumbnailPixelSize = pThumbnailPixelSize;
        // Both read mShowBits and mThumbnailPixelSize, so those must be assigned first.
        conformText();
        conformIcon();

        // Asks without blocking on the drive. A file found missing later keeps its normal border.
        if( ! fRegFile.access().isProbableExist() )
        {
            setBorder( Constants.BORDER_FILE_NOT_FOUND );
        }

        if( fRegFile.isAlphanumSequenced() )
        {
            setForeground( Constants.COLOR_ALPHA_NUM );
        }
        setFocusable( false );
        setFont( ! fRegFile.isPromoted() ? Constants.FONT_FOR_FILE : Constants.FONT_FOR_PROMOTED_FILE );
        // The text sits centered below the icon.
        setVerticalTextPosition( SwingConstants.BOTTOM );
        setHorizontalTextPosition( SwingConstants.CENTER );

        addActionListener( this );

        // The menu is built anew on each pop-up event, for the browser holding the tile at that
        // moment.
        GuiFactory.addPopupFactoryListener( this, event ->
                new JMenu_Fb_Rf( Ui.getParentFilesBrowser( Component_FileControlLite.this ), event, fRegFile ) );
    }


    /**
     * The configuration's flags, less those the associator's purpose does not allow. Where the
     * purpose disallows the modification date-time, the date-time flag shows the time alone.
     */
    public static short getShowBits( final Associatable pAssociatable, final FileControlConfig pConfig )
    {
        final EAssociation purpose = pAssociatable.getPurpose();
        final boolean isDateTimeAllowed = purpose.isFcMayShowModifDateTime();
        // Starting from zero and setting every flag explicitly leaves no bit from a previous
        // configuration.
        short bits = 0;
        bits = _EShow.NAME.twiddle( bits, pConfig.fIsShowingName );
        bits = _EShow.PARENT.twiddle( bits, pConfig.fIsShowingParent && purpose.isFcMayShowParentInfo() );
        bits = _EShow.VOLUME.twiddle( bits, pConfig.fIsShowingVolume && purpose.isFcMayShowVolumeInfo() );
        bits = _EShow.SIZE.twiddle( bits, pConfig.fIsShowingSize );
        // For example, with date-time shown in the config, Calendar (date-time not allowed) gets
        // TIME on and DATE_TIME off, while Kind gets DATE_TIME on and TIME off.
        bits = _EShow.DATE_TIME.twiddle( bits, pConfig.fIsShowingDateTime && isDateTimeAllowed );
        bits = _EShow.TIME.twiddle( bits, pConfig.fIsShowingDateTime && ! isDateTimeAllowed );
        bits = _EShow.AGE.twiddle( bits, pConfig.fIsShowingAge );
        bits = _EShow.CREATION.twiddle( bits, pConfig.fIsShowingCreation );
        bits = _EShow.OWNER.twiddle( bits, pConfig.fIsShowingOwner );
        bits = _EShow.MIME.twiddle( bits, pConfig.fIsShowingMime );
        bits = _EShow.DIMENSION.twiddle( bits, pConfig.fIsShowingDimension );
        bits = _EShow.SHADING.twiddle( bits, pConfig.fIsShading );
        bits = _EShow.ICON.twiddle( bits, pConfig.fIsShowingIcon );
        bits = _EShow.HI_QUALITY.twiddle( bits, pConfig.fIsIconHighQuality );
        return bits;
    }

    private boolean is( final _EShow pShow )
    {
        return pShow.get( mShowBits );
    }

    /**
     * Returns whether the bit changed.
     */
    private boolean twiddle( final _EShow pShow, final boolean pIsOn )
    {
        // Keeping the old value lets callers skip rebuilding the text or icon when nothing
        // changed.
        final short was = mShowBits;
        mShowBits = pShow.twiddle( mShowBits, pIsOn );
        return was != mShowBits;
    }

    /**
     * Rebuilds the text only when the flag changes.
     */
    private void twiddleText( final _EShow pShow, final boolean pIsOn )
    {
        if( twiddle( pShow, pIsOn ) )
        {
            conformText();
        }
    }

    /**
     * The icon is null when minimized, when icons are off, or when the size is 0.
     */
    private void conformIcon()
    {
        // Even with ICON on, a size of 0 yields no icon.
        if( ! mIsMinimized && is( _EShow.ICON ) && mThumbnailPixelSize != 0 )
        {
            setIcon( fRegFile.access().getIcon( mThumbnailPixelSize, is( _EShow.HI_QUALITY ) ) );
        }
        else
        {
            setIcon( null );
        }
    }

    private void conformText()
    {
        if( ! mIsMinimized )
        {
            // Each detail is passed as its own flag, read from the show bits.
            setText( RfTextUtil.getText( fRegFile, UiConstants.EHorizAlign.LEFT,
                    is( _EShow.NAME ), is( _EShow.PARENT ), is( _EShow.VOLUME ), is( _EShow.SIZE ), is( _EShow.DATE_TIME ),
                    is( _EShow.TIME ), is( _EShow.AGE ), is( _EShow.CREATION ), is( _EShow.OWNER ), is( _EShow.MIME ), is( _EShow.DIMENSION ) ) );
        }
        else
        {
            // A minimized tile shows neither text nor icon and relies on its minimum size.
            setText( null );
        }
    }


    public Component getComponent()
    {
        return this;
    }

    public FileControllable provideFileControllable()
    {
        return this;
    }

    public Regfi provideRf()
    {
        return fRegFile;
    }

    public boolean isSelected()
    {
        return mIsSelected;
    }

    public void setSelected( final boolean pIsSelected )
    {
        // Skips an unchanged state; otherwise it records the state and brings the button model
        // into line.
        if( pIsSelected != mIsSelected )
        {
            mIsSelected = pIsSelected;
            super.setSelected( pIsSelected );
        }
    }

    public boolean isMinimized()
    {
        return mIsMinimized;
    }

    public void setMinimized( final boolean pIsMinimized )
    {
        // A change of state rebuilds both text and icon, which clear or restore themselves by the
        // flag.
        if( pIsMinimized != mIsMinimized )
        {
            mIsMinimized = pIsMinimized;
            conformText();
            conformIcon();
        }
    }

    /**
     * These text setters rebuild only when the bit actually flips.
     */
    public void setIsNamed( final boolean pIsInfo ) { twiddleText( _EShow.NAME, pIsInfo ); }

    public void setIsParented( final boolean pIsInfo ) { twiddleText( _EShow.PARENT, pIsInfo ); }

    public void setIsVolumed( final boolean pIsInfo ) { twiddleText( _EShow.VOLUME, pIsInfo ); }

    public void setIsSized( final boolean pIsInfo ) { twiddleText( _EShow.SIZE, pIsInfo ); }

    public void setIsDateTimed( final boolean pIsInfo ) { twiddleText( _EShow.DATE_TIME, pIsInfo ); }

    public void setIsTimed( final boolean pIsInfo ) { twiddleText( _EShow.TIME, pIsInfo ); }

    public void setIsAged( final boolean pIsInfo ) { twiddleText( _EShow.AGE, pIsInfo ); }

    public void setIsCreated( final boolean pIsInfo ) { twiddleText( _EShow.CREATION, pIsInfo ); }

    public void setIsOwned( final boolean pIsInfo ) { twiddleText( _EShow.OWNER, pIsInfo ); }

    public void setIsMimed( final boolean pIsInfo ) { twiddleText( _EShow.MIME, pIsInfo ); }

    public void setIsDimensioned( final boolean pIsInfo ) { twiddleText( _EShow.DIMENSION, pIsInfo ); }

    /**
     * Shading only repaints the swatch. Text and icon stay as they are.
     */
    public void setIsShaded( final boolean pShading )
    {
        if( twiddle( _EShow.SHADING, pShading ) )
        {
            repaint();
        }
    }

    public void setThumbnailQuality( final boolean pHighQuality )
    {
        if( twiddle( _EShow.HI_QUALITY, pHighQuality ) )
        {
            conformIcon();
        }
    }

    /**
     * The size also switches the icon on or off: 0 hides it, and any other size shows it.
     */
    public void setThumbnailHxW( final int pHxW )
    {
        // A tile built while previews were hidden holds the size with its icon off.
        if( pHxW != mThumbnailPixelSize || is( _EShow.ICON ) != ( pHxW != 0 ) )
        {
            // For example, a tile built at size 64 with icons off, then given 64 again, passes the
            // test because the ICON bit is off while 64 is nonzero, so the icon turns on. Given 0,
            // ICON goes off and the icon is cleared.
            twiddle( _EShow.ICON, pHxW != 0 );
            mThumbnailPixelSize = pHxW;
            conformIcon();
        }
    }


    public Dimension getMinimumSize()
    {
        return _MINIMIZED_DIM;
    }

    @Override
    public void actionPerformed( final ActionEvent pActionEvent )
    {
        // Reads the model's state, which the click has just toggled, not mIsSelected, which is
        // only updated through setSelected.
        final FilesBrowser parentFilesBrowser = Ui.getParentFilesBrowser( Component_FileControlLite.this );
        final boolean isSelected = super.isSelected();

        // The commander gets the selection first, then the view scrolls to the file.
        parentFilesBrowser.getCommander().select( isSelected, fRegFile );
        parentFilesBrowser.getScrollery().scrollTo( fRegFile );
    }


    @Override
    public void paint( final Graphics pGraphics )
    {
        if( is( _EShow.ICON ) )
        {
            // The icon is asked for anew on each paint while icons are on, so the painted one
            // follows what the file's access gives now.
            conformIcon();
        }

        super.paint( pGraphics );

        // The swatch is colored by the file's relative age and size; a file of unknown size has
        // none.
        if( is( _EShow.SHADING ) )
        {
            // Spans the tile's full width; null means there is nothing to shade.
            final Paint paint = TheFileRanger.INSTANCE.getRelativeGradientPaint( fRegFile, getWidth() );
            if( paint != null )
            {
                // Painting happens on a copy so the changed paint does not carry over into later
                // painting; dispose frees the copy.
                final Graphics2D g2 = (Graphics2D) pGraphics.create();
                g2.setPaint( paint );
                g2.fillRect( 0, 0, getWidth(), _SWATCH_PIX );
                g2.dispose();
            }
        }
    }

    @Override
    public void removeNotify()
    {
        super.removeNotify();

        // Detached tiles let go of their icon and text; addNotify rebuilds them when the tile is
        // shown again.
        setIcon( null );
        setText( null );
    }

    @Override
    public void addNotify()
    {
        super.addNotify();

        // Only what is null gets rebuilt; conformIcon and conformText still clear it again when
        // minimized or when icons are off.
        if( getIcon() == null )
        {
            conformIcon();
        }
        if( getText() == null )
        {
            conformText();
        }
    }

    @Override
    public String toString()
    {
        // The file name alone, without the other details the text shows.
        return fRegFile.getFileName();
    }
}
