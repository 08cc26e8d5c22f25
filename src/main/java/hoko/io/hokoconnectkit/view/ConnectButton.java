/*
 * A compound view that loads a menu, chosen either by one code or by a list of tags, shows its
 * title and icon on a button, and opens the menu's first app link when tapped. A setup call stores
 * the request parameters and enters buildButton, which calls loadMenu to ask Networking for the
 * menu. The returned menu triggers an icon download, and the loaded bitmap becomes the button's
 * left drawable. buildButton then runs again, finds the button fully loaded and clears the loading
 * flag. mIsLoading, mMenu and that left drawable together decide what each posted refresh shows.
 */
package hoko.io.hokoconnectkit.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import hoko.io.hokoconnectkit.HokoConnectKit;
import hoko.io.hokoconnectkit.R;
import hoko.io.hokoconnectkit.helpers.ConnectStyle;
import hoko.io.hokoconnectkit.helpers.ImageUtils;
import hoko.io.hokoconnectkit.helpers.log.HokoLogger;
import hoko.io.hokoconnectkit.helpers.networking.Networking;
import hoko.io.hokoconnectkit.helpers.networking.async.MenuRequestListener;
import hoko.io.hokoconnectkit.model.AppLink;
import hoko.io.hokoconnectkit.model.ConnectContext;
import hoko.io.hokoconnectkit.model.ConnectMenu;
import hoko.io.hokoconnectkit.model.exception.SetupNotCalledYetException;
import hoko.io.hokoconnectkit.model.listeners.AppLinkOpenProcessListener;
import hoko.io.hokoconnectkit.view.listeners.MenuSetupRequestListener;

import java.util.List;

public class ConnectButton extends RelativeLayout {

    private Button mButton;
    private Button mShowMoreSectionButton;
    private ImageView mIconImageView;
    private TextView mLabel;
    private ProgressBar mProgressBar;

    /**
     * Each setup fills either mCode or mTags and sets the other to null; when both are null there
     * is nothing to request.
     */
    private String mCode;
    private List<String> mTags;
    /**
     * Read only on the tag path, where it is passed to Networking with the tag list.
     */
    private boolean mMatchAllTags = false;
    /**
     * Optional; it is passed with every menu request and its name replaces "%context_name%" in a
     * link's context title.
     */
    private ConnectContext mContext;

    /**
     * Drives the spinner; it is true from setup until the icon loads or an error path clears it.
     */
    private boolean mIsLoading = false;
    private ConnectMenu mMenu;

    private ConnectStyle mMenuStyle;
    // Picasso holds the target of into(Target) weakly, so the button keeps it while the icon loads.
    private Target mIconTarget;

    public ConnectButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public ConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public ConnectButton(Context context) {
        super(context);
        commonInit();
    }

    private void commonInit(){
        // Passing this as the root attaches the layout's children to this view, so bindViews can
        // find them; addClickListener must come after bindViews or mButton would still be null.
        inflate(getContext(), R.layout.connectbutton, this);
        bindViews();
        addClickListener();
    }

    private void bindViews(){
        mButton = findViewById(R.id.hoko_real_button);
        mShowMoreSectionButton = findViewById(R.id.hoko_show_more_section_button);
        mProgressBar = findViewById(R.id.hoko_image_loading_progress);
    }

    public void setup(String code, ConnectStyle presentationStyle, final MenuSetupRequestListener listener){
        setup(code, null, presentationStyle, listener);
    }

    /**
     * Clearing mTags makes loadMenu take the code branch.
     */
    public void setup(String code, ConnectContext context, ConnectStyle presentationStyle, final MenuSetupRequestListener listener){
        mCode = code;
        mTags = null;
        mContext = context;
        mMenuStyle = presentationStyle;
        commonSetup(listener);
    }

    public void setup(List<String> tags, boolean matchAllTags, ConnectStyle presentationStyle, final MenuSetupRequestListener listener){
        setup(tags, matchAllTags, null, presentationStyle, listener);
    }

    /**
     * Clearing mCode makes loadMenu take the tag branch.
     */
    public void setup(List<String> tags, boolean matchAllTags, ConnectContext context, ConnectStyle presentationStyle, final MenuSetupRequestListener listener){
        mTags = tags;
        mCode = null;
        mMatchAllTags = matchAllTags;
        mContext = context;
        mMenuStyle = presentationStyle;
        commonSetup(listener);
    }

    private void commonSetup(final MenuSetupRequestListener listener) {
        // Loading is set before the build so the first refresh shows the spinner; the menu of an
        // earlier setup is dropped so the new code or tags are requested.
        mIsLoading = true;
        mMenu = null;
        buildButton(listener);
    }

    private void addClickListener() {
        View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the icon is on the button are ignored, as isFullyLoaded needs both a
                // menu and the drawable.
                if (!isFullyLoaded() || mMenu == null) {
                    HokoLogger.d("ConnectButton is not yet fully loaded. Couldn't show a Menu.");
                    return;
                }

                if (mCode == null && mTags == null) {
                    HokoLogger.d("ConnectButton requires a code or tags to be set before showing a Menu.");
                    return;
                }

                // Only the main button opens an app, and only when the style is not Menu; taps on
                // the show-more section reach this listener but open nothing here.
                if (mMenu.getMenuStyle() != ConnectMenu.MenuStyle.Menu && v == mButton) {
                    if (mMenu.getNumberOfEntries() > 0) {
                        openSingleApp();
                    }
                }
            }
        };
        mButton.setOnClickListener(clickListener);
        mShowMoreSectionButton.setOnClickListener(clickListener);
    }

    private void openSingleApp() {
        // The view's context is the Activity or a wrapper of it, such as a themed context.
        Context context = getContext();
        // Unwraps until an Activity is found or the context is no longer a wrapper; if no Activity
        // is found, the cast below throws ClassCastException.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Activity activity = (Activity) context;
        mMenu.getFirstAppLink().open(activity, mContext, false, mMenuStyle, null, new AppLinkOpenProcessListener() {
            @Override
            public void onAppOpen() {

            }

            @Override
            public void onWebOpen() {

            }

            @Override
            public void onStoreOpen() {

            }

            @Override
            public void onError(Exception error) {

            }
        });
    }

    /**
     * Runs in two passes: after setup no menu is present, so it requests one; after the icon loads
     * it is called again with a null listener, finds the button fully loaded and clears
     * mIsLoading.
     */
    private void buildButton(final MenuSetupRequestListener listener) {

        if (isFullyLoaded()) {
            mIsLoading = false;

            if (mMenu.getMenuStyle() == ConnectMenu.MenuStyle.Single) {
            }

            if (listener != null) {
                listener.onSucess();
            }
        } else if (mCode != null || mTags != null) {
            // The wrapper's onError refreshes the UI, because loadMenu's error paths clear
            // mIsLoading without posting a refresh themselves.
            loadMenu(new MenuSetupRequestListener() {
                @Override
                public void onSucess() {
                    if (listener != null) {
                        listener.onSucess();
                    }
                }

                @Override
                public void onError(Exception error) {
                    refreshUI();

                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });
        }

        // Runs on every path, so the spinner appears as soon as setup starts a request.
        refreshUI();
    }

    /**
     * The post runs after the current call returns, so the views show the state at that later time
     * rather than when refreshUI was called.
     */
    private void refreshUI() {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                setupDynamicElements();
            }
        });
    }

    private void setupDynamicElements() {
        setupTitle();
        setupProgressBar();
        setupShowMenuButtonSection();
    }

    /**
     * With no menu the text and icon are cleared. A non-Menu style with a first link uses that
     * link's title; for example, context name "Lisbon" and context title "Book in %context_name%"
     * give "Book in Lisbon". The Menu style uses the menu's own title.
     */
    private void setupTitle() {
        String title;
        if (mMenu == null) {
            mButton.setText("");
            mButton.setCompoundDrawables(null, null, null, null);
            return;
        }
        AppLink mainAppLink = mMenu.getFirstAppLink();

        if (mMenu.getMenuStyle() != ConnectMenu.MenuStyle.Menu && mainAppLink != null) {
            if (mContext != null && mContext.getName() != null && mainAppLink.getContextTitle() != null) {
                title = mainAppLink.getContextTitle().replace("%context_name%", mContext.getName());
            } else {
                title = mainAppLink.getTitle();
            }

        } else {
            title = mMenu.getTitle();
        }

        mButton.setText(title);
    }

    private void setupProgressBar() {
        // Hidden as INVISIBLE, so the spinner keeps its space.
        mProgressBar.setVisibility(mIsLoading ? VISIBLE : INVISIBLE);
        mProgressBar.setIndeterminate(mIsLoading);
    }

    private void setupShowMenuButtonSection(){
        // The show-more section appears only for the Both style, and only once the icon is set.
        boolean shouldBeVisible = isFullyLoaded() && (mMenu != null && mMenu.getMenuStyle() == ConnectMenu.MenuStyle.Both);
        mShowMoreSectionButton.setVisibility(shouldBeVisible ? VISIBLE : INVISIBLE);
    }

    private void loadMenu(final MenuSetupRequestListener listener) {
        // Without a token loading stops, the listener gets SetupNotCalledYetException and no
        // request is made.
        if (HokoConnectKit.getToken() == null) {
            mIsLoading = false;
            listener.onError(new SetupNotCalledYetException());
            return;
        }

        final MenuRequestListener menuRequestListener = new MenuRequestListener() {
            @Override
            public void onMenuRequested(ConnectMenu menu) {
                // The menu is kept before its icon arrives; the button counts as fully loaded only
                // after the drawable is set.
                mMenu = menu;
                setupNetworkButtonImage(mMenu, listener);
            }

            @Override
            public void onError(Exception e) {
                // The listener receives the network error; the UI refresh comes from buildButton's
                // wrapper.
                mIsLoading = false;

                if (listener != null) {
                    listener.onError(e);
                }
            }
        };

        // Each setup sets either a code or tags and clears the other.
        if (mCode != null) {
            Networking.getMenu(mCode, mContext, menuRequestListener);
        } else if (mTags != null) {
            Networking.getMenu(mTags, mMatchAllTags, mContext, menuRequestListener);
        }
    }

    /**
     * Posted to the main looper because Picasso's into() must be called on the main thread, and
     * the bitmap callbacks then update views there.
     */
    private void setupNetworkButtonImage(final ConnectMenu menu, final MenuSetupRequestListener listener) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                Picasso.with(getContext()).load(menu.getIconUrl()).into(mIconTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        menu.setIconImage(bitmap);

                        // The icon is scaled to 115 by 115 pixels, then given rounded corners with
                        // radius 20 before being placed left of the text.
                        int size = 115;
                        Bitmap resizedImg = ImageUtils.getResizedBitmap(bitmap, size, size);
                        int radiusPixels = 20;
                        Drawable toSet = ImageUtils.makeDrawableWithRoundCorners(resizedImg, radiusPixels, getContext());
                        // Setting this drawable is what makes isFullyLoaded return true.
                        mButton.setCompoundDrawablesWithIntrinsicBounds(toSet, null, null, null);
                        // A null listener is passed so success is reported only once, by the call
                        // below.
                        buildButton(null);

                        if (listener != null) {
                            listener.onSucess();
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        mIsLoading = false;

                        if (listener != null) {
                            // Listeners get a null error here, so onError implementations must
                            // accept null.
                            listener.onError(null);
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
            }
        });
    }

    // Loaded once a menu is present and its icon has been placed on the button.
    private boolean isFullyLoaded() {
        // Index 0 is the left drawable, the slot filled in setupNetworkButtonImage and cleared by
        // setupTitle when there is no menu.
        return mMenu != null && mButton != null && mButton.getCompoundDrawables()[0] != null;
    }

    private void errorLoadingButton() {
        setVisibility(View.INVISIBLE);
    }

}
