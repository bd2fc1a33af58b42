/*
 * Implements a slide-in navigation drawer that lists the app's modules and opens the screen for
 * the one tapped. The host must call setActivity to hand over its root view, content container and
 * overlay button, then setCurrentMod, which builds the list with the current module's icon
 * highlighted. open slides the menu in from the left while pushing the content container right,
 * and close reverses both moves. Tapping the current module's row just closes the menu; any other
 * row starts that module's activity and finishes the host.
 */
package tv.torsatec.rendezvous.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.activities.BonusList;
import tv.torsatec.rendezvous.activities.ExpeditionsList;
import tv.torsatec.rendezvous.activities.FanMap;
import tv.torsatec.rendezvous.activities.Goodies;
import tv.torsatec.rendezvous.activities.MyAlbum;
import tv.torsatec.rendezvous.activities.Parameters;
import tv.torsatec.rendezvous.activities.PartnersList;
import tv.torsatec.rendezvous.activities.PreFanMap;
import tv.torsatec.rendezvous.activities.QuestionsList;
import tv.torsatec.rendezvous.activities.RendezVousList;
import tv.torsatec.rendezvous.activities.TopicsList;
import tv.torsatec.rendezvous.adapters.DashboardAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.models.SideMenuItem;

public class SideMenu extends RelativeLayout implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Identifies each screen reachable from the menu; currentMod uses it to pick highlighted icons
     * and to decide whether a tap closes the menu or navigates.
     */
    public enum TypeModule
    {
        MOD_EXPEDITIONS,
        MOD_DIFFUSIONS,
        MOD_ALBUM,
        MOD_GOODIES,
        MOD_BONUS,
        MOD_QUESTIONS,
        MOD_FORUM,
        MOD_FANS,
        MOD_PARAMETERS,
        MOD_CHAT,
        MOD_PARTNERS
    }

    Activity activity;

    Context context;
    View content;
    ListView menuList;

    /**
     * Null until setCurrentMod is called, so no row is highlighted before then.
     */
    TypeModule currentMod;

    /**
     * Filled by prepareAdapter; onItemClick reads the tapped row from it, so the list must be
     * built before any row can be handled.
     */
    ArrayList<SideMenuItem> items;
    DashboardAdapter adapter;

    Animation menuSlideRight, viewSlideRight, fadeIn;

    /**
     * Set by open and cleared by close; isOpen reports it so the host can choose which of the two
     * to call.
     */
    boolean opened = false;

    Button overlayButton;

    /**
     * rootView, container and the overlay button come from the host activity's layout in
     * setActivity, not from this view's own layout.
     */
    RelativeLayout rootView;
    RelativeLayout container;

    public SideMenu(Context context) {
        super(context);
        this.context = context;
        prepareView();
    }

    public SideMenu(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prepareView();
    }

    public SideMenu(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        prepareView();
    }

    private void prepareView()
    {
        // The layout is inflated without a parent and then added as the single child of this view.
        content = inflate(context, R.layout.side_menu, null);
        addView(content);
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        menuList = (ListView) findViewById(R.id.menuList);
        // Rows are only wired here; their contents arrive later when setCurrentMod builds the
        // adapter.
        menuList.setOnItemClickListener(this);
    }

    /**
     * Rebuilds the whole row list on each call, decoding each icon bitmap from resources and
     * choosing the selected drawable only for the row whose module equals currentMod. The number
     * given as each item's first argument is what onItemClick switches on, so it must stay paired
     * with the case that handles the same module; the order of the add calls only sets the display
     * order.
     */
    private void prepareAdapter()
    {

        items = new ArrayList<>();
        items.add(new SideMenuItem(0, "Expéditions", BitmapFactory.decodeResource(context.getResources(), currentMod == TypeModule.MOD_EXPEDITIONS ? R.drawable.item1_selected : R.drawable.item1), TypeModule.MOD_EXPEDITIONS));
        items.add(new SideMenuItem(1, "Rendez-vous", BitmapFactory.decodeResource(context.getResources(), currentMod == TypeModule.MOD_DIFFUSIONS ? R.drawable.item2_selected : R.drawable.item2), TypeModule.MOD_DIFFUSIONS));
        items.add(new SideMenuItem(5, "Zone fans", BitmapFactory.decodeResource(context.getResources(), currentMod == TypeModule.MOD_FANS ? R.drawable.item8_selected : R.drawable.item8), TypeModule.MOD_FANS));
        items.add(new SideMenuItem(3, "Mon Album", BitmapFactory.decodeResource(context.getResources(), currentMod == TypeModule.MOD_ALBUM ? R.drawable.item3_selected : R.drawable.item3), TypeModule.MOD_ALBUM));
        items.add(new SideMenuItem(4, "Fil de discussion", BitmapFactory.decodeResource(context.getResources(), currentMod == TypeModule.MOD_FORUM ? R.drawable.item7_selected : R.drawable.item7), TypeModule.MOD_FORUM));
        items.add(new SideMenuItem(6, "Questions \"live\"", BitmapFactory.decodeResource(context.getResources(), currentMod == TypeModule.MOD_QUESTIONS ? R.drawable.item6_selected : R.drawable.item6), TypeModule.MOD_QUESTIONS));
        items.add(new SideMenuItem(9, "Partenaires", BitmapFactory.decodeResource(context.getResources(), currentMod == TypeModule.MOD_PARTNERS ? R.drawable.item10_selected : R.drawable.item10), TypeModule.MOD_PARTNERS));
        items.add(new SideMenuItem(2, "Bonus", BitmapFactory.decodeResource(context.getResources(), currentMod == TypeModule.MOD_BONUS ? R.drawable.item5_selected : R.drawable.item5), TypeModule.MOD_BONUS));
        items.add(new SideMenuItem(7, "Goodies", BitmapFactory.decodeResource(context.getResources(), currentMod == TypeModule.MOD_GOODIES ? R.drawable.item4_selected : R.drawable.item4), TypeModule.MOD_GOODIES));
        items.add(new SideMenuItem(8, "Paramètres", BitmapFactory.decodeResource(context.getResources(), currentMod == TypeModule.MOD_PARAMETERS ? R.drawable.item9_selected : R.drawable.item9), TypeModule.MOD_PARAMETERS));

        // A fresh adapter replaces the previous one each time currentMod changes, so the highlight
        // follows the new module.
        DashboardAdapter adapter = new DashboardAdapter(context, items, currentMod);
        menuList.setAdapter(adapter);
    }

    /**
     * Must run before open, close or any row tap: these rely on the activity, and the three views
     * looked up here must exist in the activity's layout under these ids.
     */
    public void setActivity(Activity activity)
    {
        this.activity = activity;
        rootView = (RelativeLayout) activity.findViewById(R.id.rootView);
        container = (RelativeLayout) activity.findViewById(R.id.contentContainer);
        overlayButton = (Button) activity.findViewById(R.id.overlayButton);
    }

    /**
     * Setting the module immediately rebuilds the list, so the highlighted icon always matches the
     * value stored here.
     */
    public void setCurrentMod(TypeModule currentMod)
    {
        this.currentMod = currentMod;
        prepareAdapter();
    }

    public boolean isOpen()
    {
        return opened;
    }

    /**
     * Order matters: the menu is made visible and resized before its animation starts, the overlay
     * button is shown to catch taps outside the menu, and the menu is raised in rootView so it
     * draws above the shifted content.
     */
    public void open()
    {
        int w = activity.getWindowManager().getDefaultDisplay().getWidth();
        setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Menu width is 40 percent of the screen, computed in integers: a 1080-pixel-wide screen
        // gives 40 * 1080 / 100 = 432 pixels.
        params.width = (40 * w / 100);
        setLayoutParams(params);
        overlayButton.setVisibility(View.VISIBLE);
        overlayButton.setOnClickListener(this);
        // The menu starts a full screen width to the left, -1080 on a 1080-pixel screen, and
        // slides to 0 over 300 ms at constant speed.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(this, "translationX", -w, 0);
        // The content moves right by 0.4 * 1080 = 432 pixels, the same distance as the menu width,
        // so its left edge ends at the menu's right edge.
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(container, "translationX", 0, 0.4f * w);
        animator1.setInterpolator(new LinearInterpolator());
        animator2.setInterpolator(new LinearInterpolator());
        animator1.setDuration(300);
        animator2.setDuration(300);
        animator1.start();
        animator2.start();
        rootView.bringChildToFront(this);
        opened = true;
        Log.d("SideMenu", "opening menu");
    }

    /**
     * Mirrors open in reverse: the overlay stops catching taps, the content container is raised
     * back above the menu, then both slide back with the same 300 ms linear timing. The menu is
     * left translated off-screen rather than hidden.
     */
    public void close()
    {
        opened = false;
        overlayButton.setVisibility(View.GONE);
        overlayButton.setOnClickListener(null);
        rootView.bringChildToFront(container);
        int w = activity.getWindowManager().getDefaultDisplay().getWidth();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(this, "translationX", 0, -w);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(container, "translationX", 0.4f * w, 0);
        animator1.setInterpolator(new LinearInterpolator());
        animator2.setInterpolator(new LinearInterpolator());
        animator1.setDuration(300);
        animator2.setDuration(300);
        animator1.start();
        animator2.start();
    }

    /**
     * Does nothing until setActivity has supplied an activity. The switch keys on the tapped
     * item's position field, not on the list index, so the display order set in prepareAdapter can
     * change without touching these cases.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if(activity != null)
            switch(items.get(position).position)
            {
                // Each case follows one pattern: if the row is the module already shown, only
                // close the menu; otherwise start its activity with the flip transition and finish
                // the host, so the old screen is replaced rather than stacked under the new one.
                case 0:
                    if(currentMod ==(TypeModule.MOD_EXPEDITIONS))
                        close();
                    else {
                        Intent expeditions = new Intent(activity, ExpeditionsList.class);
                        activity.startActivity(expeditions);
                        activity.overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
                        activity.finish();
                    }
                    break;
                case 1:
                    if(currentMod ==(TypeModule.MOD_DIFFUSIONS))
                        close();
                    else {
                        Intent rendezVous = new Intent(activity, RendezVousList.class);
                        activity.startActivity(rendezVous);
                        activity.overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
                        activity.finish();
                    }
                    break;
                case 2:
                    if(currentMod ==(TypeModule.MOD_BONUS))
                        close();
                    else {
                        Intent bonus = new Intent(activity, BonusList.class);
                        activity.startActivity(bonus);
                        activity.overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
                        activity.finish();
                    }
                    break;
                case 3:
                    if(currentMod ==(TypeModule.MOD_ALBUM))
                        close();
                    else {
                        Intent myAlbum = new Intent(activity, MyAlbum.class);
                        activity.startActivity(myAlbum);
                        activity.overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
                        activity.finish();
                    }
                    break;
                case 4:
                    if(currentMod ==(TypeModule.MOD_FORUM))
                        close();
                    else {
                        Intent topics = new Intent(activity, TopicsList.class);
                        activity.startActivity(topics);
                        activity.overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
                        activity.finish();
                    }
                    break;
                case 5:
                    if(currentMod ==(TypeModule.MOD_FANS))
                        close();
                    else {
                        // The fan map opens only when location use is allowed in Preferences and
                        // the Facebook session held by DataFactory is valid; otherwise the
                        // intermediate PreFanMap screen opens instead.
                        if (Preferences.getInstance().canLocateUser() && DataFactory.getInstance().facebookInstance.isSessionValid()) {
                            Intent fanZone = new Intent(activity, FanMap.class);
                            activity.startActivity(fanZone);
                        } else {
                            Intent fanZone = new Intent(activity, PreFanMap.class);
                            activity.startActivity(fanZone);
                        }
                        activity.overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
                        activity.finish();
                    }
                    break;
                case 8:
                    if(currentMod ==(TypeModule.MOD_PARAMETERS))
                        close();
                    else {
                        Intent params = new Intent(activity, Parameters.class);
                        activity.startActivity(params);
                        activity.overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
                        activity.finish();
                    }
                    break;
                case 7:
                    if(currentMod ==(TypeModule.MOD_GOODIES))
                        close();
                    else {
                        Intent goodies = new Intent(activity, Goodies.class);
                        activity.startActivity(goodies);
                        activity.overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
                        activity.finish();
                    }
                    break;
                case 6:
                    if(currentMod ==(TypeModule.MOD_QUESTIONS))
                        close();
                    else {
                        Intent questionList = new Intent(activity, QuestionsList.class);
                        activity.startActivity(questionList);
                        activity.overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
                        activity.finish();
                    }
                    break;
                case 9:
                    if(currentMod == TypeModule.MOD_PARTNERS) {
                        close();
                    } else {
                        Intent partnersList = new Intent(activity, PartnersList.class);
                        activity.startActivity(partnersList);
                        activity.overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
                        activity.finish();
                    }
                    break;
            }
    }

    /**
     * Exposes the overlay button found in setActivity; it is null before that call and after
     * destroy.
     */
    public Button getOverlayButton()
    {
        return overlayButton;
    }

    @Override
    public void onClick(View v) {
        // Only the overlay button closes the menu; open registers this view as its click listener
        // and close removes it again.
        if(v == overlayButton)
        {
            Log.d("SlideMenu", "Cliqué sur le bouton");
            close();
        }

    }

    /**
     * Drops every reference this view holds, including the activity, so none of the other methods
     * can be used afterwards; call it only once the host is done with the menu.
     */
    public void destroy()
    {
        context = null;
        content = null;
        menuList = null;
        activity = null;
        overlayButton = null;
        rootView = null;
        container = null;
        if(items != null) {
            items.clear();
        }
        items = null;
        adapter = null;
        menuSlideRight = null;
        viewSlideRight = null;
        fadeIn = null;
    }

}
