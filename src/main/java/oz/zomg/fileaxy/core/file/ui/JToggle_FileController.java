/*
 * A toggle button stands for one Regfi in a files browser. Its label is built by RfTextUtil from a
 * set of show-flags, and it may carry a thumbnail icon. The public constructor seeds the flags
 * from a Persister. Each setter compares the new value with the stored flag and rebuilds the text
 * through conformText or the icon through conformIcon only when the value changes. Minimizing
 * blanks both text and icon. A click forwards the new selection state to the parent browser's
 * commander and scrolls to the file. Text and icon are dropped in removeNotify and rebuilt in
 * addNotify.
 */
package oz.zomg.fileaxy.core.file.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.browser.Ui;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfTextUtil;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_Rf;

public class JToggle_FileController extends JToggleButton implements FileControllable, FileControllable.Providable, ActionListener
{
    /**
     * Passed to setFocusable, so with false the button never takes keyboard focus.
     */
    private static final boolean _IS_SELECTION_CONTEXT_MENU = false;
    /**
     * Returned as the minimum size whatever text or icon is showing, so a layout can shrink the
     * button to 16x16.
     */
    private static final Dimension _MINIMIZED_DIM = new Dimension( 16, 16 );

    private final Regfi fRegFile;
    /**
     * -1 until the constructor sets it; 0 means no thumbnail, and conformIcon then clears the
     * icon.
     */
    private int mThumbnailPixelSize = -1;
    /**
     * mIsSelected mirrors the selection that setSelected last applied, so repeated calls with the
     * same value do nothing; the show-flags are passed in this order to RfTextUtil.getText.
     */
    private boolean mIsMinimized=false, mIsSelected=false,
            mIsShowingName, mIsShowingParent, mIsShowingVolume, mIsShowingSize, mIsShowingDateTime,
            mIsShowingTime, mIsShowingAge, mIsShowingCreation, mIsShowingOwner, mIsShowingMime,
            mIsShowingDimension, mIsShading, mIsShowingIcon, mIsHighQuality;


    public JToggle_FileController( final Regfi pRegFile, final Persister pPersister, final String pToolTipText )
    {
        // The time flag is always false on this path, and the thumbnail size comes from the
        // persister's icon height-width.
        this( pRegFile, pToolTipText, pPersister.isShowingName(), pPersister.isShowingParent(), pPersister.isShowingVolume(),
                pPersister.isShowingSize(), pPersister.isShowingDateTime(), false,
                pPersister.isShowingAge(), pPersister.isShowingCreation(), pPersister.isShowingOwner(), pPersister.isShowingMime(), pPersister.isShowingDimension(),
                pPersister.isRelativeShader(), pPersister.isShowingIcon(), pPersister.isIconHighQuality(), pPersister.getIconHxW() );
    }

    private JToggle_FileController( final Regfi pRegFile, final String pToolTipText, final boolean pIsShowingName, final boolean pIsShowingParent, final boolean pIsShowingVolume, final boolean pIsShowingSize, final boolean pIsShowingDateTime, final boolean pIsShowingTime, final boolean pIsShowingAge, final boolean pIsShowingCreation, final boolean pIsShowingOwner, final boolean pIsShowingMime, final boolean pIsShowingDimension, final boolean pIsShading, final boolean pIsShowingIcon, final boolean pIsHighQuality, final int pThumbnailPixelSize )
    {
        AwtAccessorUtil.nilContainer( this );
        AwtAccessorUtil.selfLocking( this );

        fRegFile = pRegFile;
        mIsShowingName = pIsShowingName; mIsShowingParent = pIsShowingParent; mIsShowingVolume = pIsShowingVolume;
        mIsShowingSize = pIsShowingSize; mIsShowingDateTime = pIsShowingDateTime; mIsShowingTime = pIsShowingTime;
        mIsShowingAge = pIsShowingAge; mIsShowingCreation = pIsShowingCreation; mIsShowingOwner = pIsShowingOwner;
        mIsShowingMime = pIsShowingMime; mIsShowingDimension = pIsShowingDimension; mIsShading = pIsShading;
        // The text flags must be assigned before conformText because it reads them; the icon
        // fields are set next, before conformIcon, for the same reason.
        conformText();

        mIsShowingIcon = pIsShowingIcon; mIsHighQuality = pIsHighQuality; mThumbnailPixelSize = pThumbnailPixelSize;
        conformIcon();

        // A missing file is marked with a distinct border, but only at construction; the border is
        // not updated later if the file appears or vanishes.
        if( ! FileUtil.exist(fRegFile.getAbsolutePathName()) )
        {
            setBorder( Constants.BORDER_FILE_NOT_FOUND );
        }

        if( fRegFile.isAlphanumSequenced() )
        {
            setForeground( Constants.COLOR_ALPHA_NUM );
        }
        setFocusable( _IS_SELECTION_CONTEXT_MENU );
        setToolTipText( pToolTipText );
        // Promoted files get their own font; all others use the normal file font.
        setFont( ! fRegFile.isPromoted() ? Constants.FONT_FOR_FILE : Constants.FONT_FOR_PROMOTED_FILE );
        setVerticalTextPosition( SwingConstants.BOTTOM );
        setHorizontalTextPosition( SwingConstants.CENTER );

        addActionListener( this );

        // The context menu is built anew for each popup, and the parent browser is looked up at
        // that moment, so the menu targets whichever browser currently holds the button.
        GuiFactory.addPopupFactoryListener( this, event ->
        {
            final FilesBrowser parentFilesBrowser = Ui.getParentFilesBrowser( JToggle_FileController.this );
            return new JMenu_Fb_Rf( parentFilesBrowser, event, fRegFile );
        } );
    }


    /**
     * An icon is set only when the button is not minimized, icons are on and the size is nonzero;
     * every other case sets null. The icon is fetched again from fRegFile.access() on each call.
     */
    private void conformIcon()
    {
        if( ! mIsMinimized )
        {
            if( mIsShowingIcon && mThumbnailPixelSize != 0 )
            {
                setIcon( fRegFile.access().getIcon( mThumbnailPixelSize, mIsHighQuality ) );
            }
            else
            {
                setIcon( null );
            }
        }
        else
        {
            setIcon( null );
        }
    }

    /**
     * While minimized the text is null; otherwise it is rebuilt from all eleven show-flags, left
     * aligned.
     */
    private void conformText()
    {
        if( ! mIsMinimized )
        {
            setText( RfTextUtil.getText( fRegFile, UiConstants.EHorizAlign.LEFT,
                    mIsShowingName, mIsShowingParent, mIsShowingVolume, mIsShowingSize, mIsShowingDateTime,
                   mIsShowingTime, mIsShowingAge, mIsShowingCreation, mIsShowingOwner, mIsShowingMime, mIsShowingDimension ) );
        }
        else
        {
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

    /**
     * Forwards to the Swing button only on a real change; for example, calling true twice updates
     * the model once.
     */
    public void setSelected( final boolean pIsSelected )
    {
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
    /**
     * Minimizing changes both the text and the icon, so both are rebuilt.
     */
    public void setMinimized( final boolean pIsMinimized )
    {
        if( pIsMinimized != mIsMinimized )
        {
            mIsMinimized = pIsMinimized;
            conformText();
            conformIcon();
        }
    }

    public void setIsNamed( final boolean pIsInfo )
    {
        if( pIsInfo != mIsShowingName )
        {
            mIsShowingName = pIsInfo;
            conformText();
        }
    }

    public void setIsParented( final boolean pIsInfo )
    {
        if( pIsInfo != mIsShowingParent )
        {
            mIsShowingParent = pIsInfo;
            conformText();
        }
    }

    public void setIsVolumed( final boolean pIsInfo )
    {
        if( pIsInfo != mIsShowingVolume )
        {
            mIsShowingVolume = pIsInfo;
            conformText();
        }
    }

    public void setIsSized( final boolean pIsInfo )
    {
        if( pIsInfo != mIsShowingSize )
        {
            mIsShowingSize = pIsInfo;
            conformText();
        }
    }

    public void setIsDateTimed( final boolean pIsInfo )
    {
        if( pIsInfo != mIsShowingDateTime )
        {
            mIsShowingDateTime = pIsInfo;
            conformText();
        }
    }

    public void setIsTimed( final boolean pIsInfo )
    {
        if( pIsInfo != mIsShowingTime )
        {
            mIsShowingTime = pIsInfo;
            conformText();
        }
    }

    public void setIsAged( final boolean pIsInfo )
    {
        if( pIsInfo != mIsShowingAge )
        {
            mIsShowingAge = pIsInfo;
            conformText();
        }
    }

    public void setIsCreated( final boolean pIsInfo )
    {
        if( pIsInfo != mIsShowingCreation )
        {
            mIsShowingCreation = pIsInfo;
            conformText();
        }
    }

    public void setIsOwned( final boolean pIsInfo )
    {
        if( pIsInfo != mIsShowingOwner )
        {
            mIsShowingOwner = pIsInfo;
            conformText();
        }
    }

    public void setIsMimed( final boolean pIsInfo )
    {
        if( pIsInfo != mIsShowingMime )
        {
            mIsShowingMime = pIsInfo;
            conformText();
        }
    }

    public void setIsDimensioned( final boolean pIsInfo )
    {
        if( pIsInfo != mIsShowingDimension )
        {
            mIsShowingDimension = pIsInfo;
            conformText();
        }
    }

    /**
     * Shading affects only painting, so a repaint is enough and the text is not rebuilt.
     */
    public void setIsShaded( final boolean pShading )
    {
        if( pShading != mIsShading )
        {
            mIsShading = pShading;
            repaint();
        }
    }

    public void setThumbnailQuality( final boolean pHighQuality )
    {
        if( pHighQuality != mIsHighQuality )
        {
            mIsHighQuality = pHighQuality;
            conformIcon();
        }
    }

    /**
     * A size of 0 turns the icon off and any other size turns it on. The second test catches a
     * flag that disagrees with the size; for example, a stored size of 64 with the icon hidden is
     * re-enabled by a call with 64.
     */
    public void setThumbnailHxW( final int pHxW )
    {
        if( pHxW != mThumbnailPixelSize || mIsShowingIcon != ( pHxW != 0 ) )
        {
            mIsShowingIcon = pHxW != 0;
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
        // The parent browser is resolved at click time, not cached, because the button may be
        // moved between containers.
        final FilesBrowser parentFilesBrowser = Ui.getParentFilesBrowser( JToggle_FileController.this );
        // super.isSelected reads the button model that the click just toggled, while the override
        // returns mIsSelected, which only setSelected updates and so may still hold the old value.
        final boolean isSelected = super.isSelected(); // Do not use self.

        parentFilesBrowser.getCommander().select( isSelected, fRegFile );

        parentFilesBrowser.getScrollery().scrollTo( fRegFile );
    }


    @Override
    public void paint( final Graphics pGraphics )
    {
        // While icons show, each paint forces a fresh existence check and reapplies the icon, so
        // the icon follows the file's current state.
        if( mIsShowingIcon )
        {
            // Refresh info-check when icon is showing.
            fRegFile.access().forceRefreshInfoCheck_IsExist();

            conformIcon();
        }

        super.paint( pGraphics );
    }

    @Override
    public void removeNotify()
    {
        // Text and icon are released once the button leaves the hierarchy; addNotify rebuilds them
        // when it returns.
        super.removeNotify();

        setIcon( null );
        setText( null );
    }

    @Override
    public void addNotify()
    {
        super.addNotify();

        // Only values cleared by removeNotify are rebuilt, which avoids fetching an icon that is
        // still set.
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
        // The file name alone, without its path.
        return fRegFile.getFileName();
    }
}
