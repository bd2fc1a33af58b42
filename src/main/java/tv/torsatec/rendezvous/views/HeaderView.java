/*
 * Builds a top bar from a layout and lets the owning screen show or hide its optional buttons and
 * attach their click handlers. Each optional button sits inside its own wrapper layout: the enable
 * and disable methods change only the wrapper's visibility, while the getters and listener setters
 * work on the button itself. setActivity links the bar to the SideMenu found in the activity's
 * layout, which setModule and getSideMenu then use, so it must be called first. destroy clears
 * some listeners, tears down the side menu and drops references.
 */
package tv.torsatec.rendezvous.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tv.torsatec.rendezvous.R;

public class HeaderView extends RelativeLayout {

    View content;
    Context context;

    Button menuButton;
    Button refreshButton;
    Button worldMapButton;
    Button logoutButton;
    Button chatButton;
    Button infoPlusButton;
    Button blockUserButton;
    Button closeButton;
    Button unsubscribeLiveButton;
    Button showCanonButton;

    ImageView logo;

    RelativeLayout menuButtonLayout;
    RelativeLayout refreshButtonLayout;
    RelativeLayout worldMapButtonLayout;
    RelativeLayout logoutButtonLayout;
    RelativeLayout blockUserButtonLayout;
    RelativeLayout infoPlusLayout;
    RelativeLayout chatButtonLayout;
    RelativeLayout closeButtonLayout;
    RelativeLayout unsubscribeLiveButtonLayout;
    RelativeLayout showCanonButtonLayout;

    Activity activity;
    SideMenu sideMenu;

    public HeaderView(Context context) {
        super(context);
        this.context = context;
        prepareView();
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prepareView();
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        prepareView();
    }

    private void prepareView() {
        // Inflated without a parent, so the result is not attached until addView, and the lookups
        // below search this content view.
        content = inflate(context, R.layout.header_view, null);
        this.addView(content);

        menuButton = (Button) content.findViewById(R.id.menuButton);
        refreshButton = (Button) content.findViewById(R.id.refreshButton);
        worldMapButton = (Button) content.findViewById(R.id.worldMapButton);
        logoutButton = (Button) content.findViewById(R.id.logoutButton);
        blockUserButton = (Button) content.findViewById(R.id.blockUserButton);
        infoPlusButton = (Button) content.findViewById(R.id.infoPlusButton);
        chatButton = (Button) content.findViewById(R.id.chatButton);
        closeButton = (Button) content.findViewById(R.id.closeButton);
        unsubscribeLiveButton = (Button) content.findViewById(R.id.unsubscribeLiveButton);
        showCanonButton = (Button) content.findViewById(R.id.showCanonButton);

        logo = (ImageView) content.findViewById(R.id.logo);

        menuButtonLayout = (RelativeLayout) content.findViewById(R.id.menuButtonLayout);
        refreshButtonLayout = (RelativeLayout) content.findViewById(R.id.refreshButtonLayout);
        worldMapButtonLayout = (RelativeLayout) content.findViewById(R.id.worldMapButtonLayout);
        logoutButtonLayout = (RelativeLayout) content.findViewById(R.id.logoutButtonLayout);
        blockUserButtonLayout = (RelativeLayout) content.findViewById(R.id.blockUserButtonLayout);
        infoPlusLayout = (RelativeLayout) content.findViewById(R.id.infoPlusLayout);
        chatButtonLayout = (RelativeLayout) content.findViewById(R.id.chatButtonLayout);
        closeButtonLayout = (RelativeLayout) content.findViewById(R.id.closeButtonLayout);
        // The wrapper for the unsubscribe button has the id unsubscribeLiveLayout, unlike the
        // ButtonLayout naming of the other wrappers.
        unsubscribeLiveButtonLayout = (RelativeLayout) content.findViewById(R.id.unsubscribeLiveLayout);
        showCanonButtonLayout = (RelativeLayout) content.findViewById(R.id.showCanonButtonLayout);
    }

    /**
     * Shows the wrapper, so the button and its container appear together.
     */
    public void enableRefreshButton() {
        refreshButtonLayout.setVisibility(View.VISIBLE);
    }

    public void enableWorldMapButton() {
        worldMapButtonLayout.setVisibility(View.VISIBLE);
    }

    public void enableLogoutButton() {
        logoutButtonLayout.setVisibility(View.VISIBLE);
    }

    public void enableBlockUserButton() {
        blockUserButtonLayout.setVisibility(View.VISIBLE);
    }

    public void enableInfoPlusButton() {
        infoPlusLayout.setVisibility(View.VISIBLE);
    }

    public void enableChatButton() {
        chatButtonLayout.setVisibility(View.VISIBLE);
    }

    public void enableCloseButton() {
        closeButtonLayout.setVisibility(View.VISIBLE);
    }

    public void enableUnsubscribeLiveButton() {
        unsubscribeLiveButtonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The only optional button that can be hidden again after being enabled; GONE also frees its
     * space in the bar.
     */
    public void disableUnsubscribeLiveButton() { unsubscribeLiveButtonLayout.setVisibility(View.GONE); }

    public void enableShowCanonButton() {
        showCanonButtonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the menu button's wrapper; nothing here shows it again, so until this runs its
     * visibility is whatever the layout gives it.
     */
    public void disableMenuButton() {
        menuButtonLayout.setVisibility(View.GONE);
    }

    public void setMenuListener(OnClickListener listener) {
        menuButton.setOnClickListener(listener);
    }

    public Button getRefreshButton() {
        return refreshButton;
    }

    public Button getWorldMapButton() {
        return worldMapButton;
    }

    public Button getLogoutButton() {
        return logoutButton;
    }

    public Button getBlockUserButton() {
        return blockUserButton;
    }

    public Button getInfoPlusButton() {
        return infoPlusButton;
    }

    public Button getChatButton() {
        return chatButton;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public Button getUnsubscribeLiveButton() {
        return unsubscribeLiveButton;
    }

    public Button getShowCanonButton() {
        return showCanonButton;
    }

    /**
     * Each listener setter replaces any listener already on that button, and passing null removes
     * it.
     */
    public void setRefreshButtonListener(OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
    }

    public void setWorldMapButtonListener(OnClickListener listener) {
        worldMapButton.setOnClickListener(listener);
    }

    public void setLogoutButtonListener(OnClickListener listener) {
        logoutButton.setOnClickListener(listener);
    }

    public void setBlockUserButtonListener(OnClickListener listener) {
        blockUserButton.setOnClickListener(listener);
    }

    public void setInfoPlusButtonListener(OnClickListener listener) {
        infoPlusButton.setOnClickListener(listener);
    }

    public void setChatButtonListener(OnClickListener listener) {
        chatButton.setOnClickListener(listener);
    }

    public void setCloseButtonListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setUnsubscribeLiveButtonListener(OnClickListener listener) {
        unsubscribeLiveButton.setOnClickListener(listener);
    }

    public void setShowCanonButtonListener(OnClickListener listener) {
        showCanonButton.setOnClickListener(listener);
    }

    /**
     * Takes a drawable resource id and replaces the logo image with it.
     */
    public void setLogo(int logoId) {
        logo.setImageResource(logoId);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // The activity's layout must hold a SideMenu with the id sideMenu; if it is missing, the
        // next line fails with a NullPointerException. The menu is handed the same activity.
        sideMenu = (SideMenu)activity.findViewById(R.id.sideMenu);
        sideMenu.setActivity(activity);
    }

    public Button getMenuButton() {
        return menuButton;
    }

    public SideMenu getSideMenu() {
        return sideMenu;
    }

    /**
     * Forwards the current module to the side menu; sideMenu is null until setActivity has run.
     */
    public void setModule(SideMenu.TypeModule module) {
        sideMenu.setCurrentMod(module);
    }

    public void destroy() {
        context = null;
        content = null;
        // Only the menu, refresh and world map buttons have their listeners cleared here; the null
        // checks let a repeated destroy call skip what is already cleared.
        if(menuButton != null) {
            menuButton.setOnClickListener(null) ;
        }
        if(refreshButton != null) {
            refreshButton.setOnClickListener(null) ;
        }
        if(worldMapButton != null) {
            worldMapButton.setOnClickListener(null) ;
        }

        // The side menu is torn down before its reference is dropped below.
        if(sideMenu != null) {
            sideMenu.destroy();
        }

        menuButton = null;
        refreshButton = null;
        worldMapButton = null;
        activity = null;
        sideMenu = null;
    }
}
