/*
 * Runs a three-page onboarding tour in a ViewPager2 and wires its continue button, skip link and
 * join link to navigation calls on the shared FragmentController. onStart records the page change
 * on the controller and calls init, which hides the action bar, reads screen height and density,
 * applies large-screen sizing, installs touch listeners and a page callback, then attaches the
 * adapter. The page callback refreshes the three indicator dots and applies small-screen sizing
 * for each selected page. screenHeight and screenDensity are filled in init and read by resize,
 * resizeNewPage and toScreenPixels. onResume leaves the tour for home when the controller reports
 * a signed-in user.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

public class TourFragmentController extends MainFragment {
    private ViewPager2 viewPager;
    /**
     * Page layout ids in display order; its length is the page count that the continue button
     * checks against.
     */
    private int layouts[];
    /**
     * Both metrics stay 0 if no window manager is returned, so resize does nothing and
     * toScreenPixels yields 0.
     */
    private int screenHeight = 0;
    private float screenDensity = 0.0f;


    /**
     * Sets no controller itself; while controller is null, onStart and onResume do nothing past
     * their super calls.
     */
    public TourFragmentController() {

    }

    public TourFragmentController(FragmentController controller) {
        super(R.layout.welcome_tour_pager,"Tour",controller);
        this.controller = controller;
        this.layoutId = R.layout.welcome_tour_pager;
        this.tag = "Tour";
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.controller != null) {
            // The old currentPage must be copied into prevPage before it is overwritten with this
            // fragment's tag.
            this.controller.prevPage = this.controller.currentPage;
            this.controller.currentPage = this.tag;
            // init runs on every onStart, so coming back to this fragment rebuilds the adapter and
            // listeners and returns the pager to the first page.
            init();
        }
    }

    private void init() {
        controller.getSupportActionBar().hide();
        layouts = new int[]{R.layout.onboarding_stores,R.layout.onboarding_coupons,R.layout.onboarding_deals};
        if (this.getView() != null) {
            viewPager = this.getView().findViewById(R.id.viewpager);
            View turnOffTour = this.getView().findViewById(R.id.skipAll);
            View continueButton = this.getView().findViewById(R.id.continue_button);
            View joinButton = this.getView().findViewById(R.id.joinLink);
            // Metrics are read before resize because its size checks and toScreenPixels
            // conversions depend on them.
            WindowManager windowManager = (WindowManager) controller.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                screenHeight = metrics.heightPixels;
                screenDensity = metrics.density;
            }
            if (viewPager != null) {
                resize();
                continueButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Only ACTION_UP acts, but true is returned for every event, so the view's
                        // own click handling is bypassed; performClick is called to keep click
                        // listeners and accessibility informed.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (viewPager != null) {
                                // With three layouts, on page 1 the check is 2 < 3 and the pager
                                // advances to page 2; on page 2 it is 3 < 3, which fails, so the
                                // tour closes.
                                if (viewPager.getCurrentItem() + 1 < layouts.length) {
                                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                                } else {
                                    closeWelcomeTour();
                                }
                            }
                            view.performClick();
                        }
                        return true;
                    }
                });
                turnOffTour.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Skipping goes home the same way closeWelcomeTour does, whatever page
                            // is showing.
                            TourFragmentController.this.controller.initHome(false);
                            view.performClick();
                        }
                        return true;
                    }
                });
                joinButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // The join link leaves the tour for sign-up instead of home.
                            TourFragmentController.this.controller.initSignupReplace(false);
                            view.performClick();
                        }
                        return true;
                    }
                });
                ViewPager2.OnPageChangeCallback viewPagerPageChangeListener = new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        // Dots are updated before the per-page sizing tweaks; both look up views
                        // from this fragment's root view.
                        setDots(position);
                        resizeNewPage(position);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        super.onPageScrollStateChanged(state);
                    }
                };
                ViewsSliderAdapter viewsSliderAdapter = new ViewsSliderAdapter(layouts,this.controller);
                viewPager.setAdapter(viewsSliderAdapter);
                viewPager.setUserInputEnabled(true);
                viewPager.registerOnPageChangeCallback(viewPagerPageChangeListener);
                viewPager.setCurrentItem(0);

            }
        }

        // Runs even when the view or pager is missing, so the progress bar is removed in every
        // case.
        this.controller.removeMasterProgBar();
    }

    private void resize() {
        // Applies only to screens taller than 1500 px with density at most 2.5; at 1920 px and
        // density 2.0, the bottom container becomes toScreenPixels(200) = 400 px.
        if (screenHeight > 1500) {
            if (screenDensity <= 2.5 && this.getView() != null) {
                TextView continueButtonText = this.getView().findViewById(R.id.continueButtonText);
                LinearLayout continueButton = this.getView().findViewById(R.id.continue_button);
                TextView join = this.getView().findViewById(R.id.joinLink);
                LinearLayout bottomContainer = this.getView().findViewById(R.id.bottomContainer);

                RelativeLayout.LayoutParams bottomPage = (RelativeLayout.LayoutParams)bottomContainer.getLayoutParams();
                bottomPage.height = toScreenPixels(200);
                bottomContainer.setLayoutParams(bottomPage);
                LinearLayout.LayoutParams continueBtn = (LinearLayout.LayoutParams)continueButton.getLayoutParams();
                continueBtn.topMargin = toScreenPixels(30);
                continueButton.setLayoutParams(continueBtn);
                // setTextSize with a bare number uses scaled pixel (sp) units.
                continueButtonText.setTextSize(22);
                join.setTextSize(22);
                RelativeLayout topContainer = this.getView().findViewById(R.id.topContainer);
                LinearLayout.LayoutParams topPage = (LinearLayout.LayoutParams)topContainer.getLayoutParams();
                topPage.height = toScreenPixels(60);
                ImageView logo = this.getView().findViewById(R.id.logo);
                RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams)logo.getLayoutParams();
                logoParams.height = toScreenPixels(36);
                logoParams.width = toScreenPixels(100);
                logo.setLayoutParams(logoParams);
                TextView skipAll = this.getView().findViewById(R.id.skipAll);
                skipAll.setTextSize(16);
            }
        }
    }

    private void resizeNewPage(int pos) {
        // Only screens shorter than 1500 px get these tweaks; a height of exactly 1500 gets
        // neither these nor the changes in resize.
        if (screenHeight < 1500 && this.getView() != null) {
            TextView header = this.getView().findViewById(R.id.header1);
            header.setTextSize(24);
            header = this.getView().findViewById(R.id.header2);
            header.setTextSize(20);
            // header3 is shrunk only for pages 0 and 1, not for the last page.
            if (pos < 2) {
                header = this.getView().findViewById(R.id.header3);
                header.setTextSize(16);
            }
            ImageView topImage = this.getView().findViewById(R.id.imageView);
            LinearLayout.LayoutParams image = (LinearLayout.LayoutParams)topImage.getLayoutParams();
            image.topMargin = toScreenPixels(0);
            topImage.setLayoutParams(image);
        }
    }

    /**
     * Scales a density-independent size by screen density and rounds to the nearest pixel; 36 at
     * density 1.5 gives 54, and 30 at 2.75 gives 82.5, rounded to 83.
     */
    private int toScreenPixels(int pixels) {
        return Math.round(pixels * screenDensity);
    }

    /**
     * Pages 0 to 2 each switch on one matching dot and switch off the others; any other page
     * number leaves the dots unchanged.
     */
    private void setDots(int page) {
        if (this.getView() != null) {
            ImageView dot1 = this.getView().findViewById(R.id.dot1);
            ImageView dot2 = this.getView().findViewById(R.id.dot2);
            ImageView dot3 = this.getView().findViewById(R.id.dot3);
            if (page == 0) {
                dot1.setImageResource(R.mipmap.onboarding_dot_on);
                dot2.setImageResource(R.mipmap.onboarding_dot_off);
                dot3.setImageResource(R.mipmap.onboarding_dot_off);
            } else if (page == 1) {
                dot1.setImageResource(R.mipmap.onboarding_dot_off);
                dot2.setImageResource(R.mipmap.onboarding_dot_on);
                dot3.setImageResource(R.mipmap.onboarding_dot_off);
            } else if (page == 2) {
                dot1.setImageResource(R.mipmap.onboarding_dot_off);
                dot2.setImageResource(R.mipmap.onboarding_dot_off);
                dot3.setImageResource(R.mipmap.onboarding_dot_on);
            }
        }
    }

    private void closeWelcomeTour() {
        // Reaching past the last page goes home with the same argument the skip link uses.
        this.controller.initHome(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.controller != null) {
            // Runs after onStart, so the menu is refreshed and a signed-in user is redirected
            // after init has already built the tour.
            this.controller.updateBottomMenu();
            this.controller.createMenuDrawer();
            if (this.controller.getLoggedIn()) { //user already signed in, go to home page
                this.controller.initHome(false);
            }
        }
    }

}
