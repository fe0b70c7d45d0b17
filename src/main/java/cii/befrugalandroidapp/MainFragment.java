/*
 * Inflates one layout per fragment instance and keeps that view for later calls. Each time the
 * fragment starts or resumes, it pushes state into the shared controller activity. On start it
 * logs the page duration and resets the terms flags. It also caches the user id in default
 * preferences and sends it to analytics, then picks the action bar variant from the tag. On resume
 * it records the page start time, closes search, sets keyboard panning and refreshes the bottom
 * menu and action bar. A fragment built with the no-argument constructor has a null controller and
 * tag, so every step that needs them is skipped.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.Callable;

public class MainFragment extends Fragment
{
    /**
     * Layout resource inflated in onCreateView; the no-argument constructor sets it to home_page.
     */
    int layoutId;
    /**
     * Cached root view: it is inflated at most once per instance and returned again on later
     * onCreateView calls.
     */
    View _rootView;
    FragmentController controller;
    /**
     * Chooses the action bar variant: "Home", "Web" and "Terms" get special handling, and any
     * other value gets the generic bar.
     */
    String tag;

    public MainFragment()
    {
        layoutId = R.layout.home_page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public MainFragment(int id, String fTag, FragmentController pController)
    {
        layoutId = id;
        tag = fTag;
        controller = pController;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        //noinspection ConstantConditions
        if(controller != null)
        {
            controller.logPageDuration(tag);
            controller.canOpenTerms = true;
            controller.debounceTerms = false;

            // Default preferences are read through the controller's context, so every fragment
            // sees the same stored user values.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller);
            final String userEmail = prefs.getString("UserEmail", "");

            final boolean hasLoggedUserId = prefs.getBoolean("HasLoggedUserID", false);
            final String savedIdEmail = prefs.getString("UserIDEmail", "");

            // Refetch when no id has been logged yet, or when both emails are stored and differ.
            // For example, UserEmail "a" with UserIDEmail "b" refetches. If either email is empty
            // and an id was already logged, nothing is fetched.
            if(!hasLoggedUserId || (!userEmail.isEmpty() && !savedIdEmail.isEmpty() && !savedIdEmail.equals(userEmail)))
            {
                controller.networkController.getBFUserAsync(new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        // Values are saved only for a non-empty user, so a failed fetch leaves
                        // HasLoggedUserID unset and the fetch is retried on the next onStart.
                        if (controller.bfUser != null && !controller.bfUser.isEmpty())
                        {
                            // Log to preferences that logged user id successfully
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("HasLoggedUserID", true);
                            editor.putString("UserID", controller.bfUser);
                            // Stores which email this id belongs to, so the check above can spot a
                            // later account change.
                            editor.putString("UserIDEmail", userEmail);
                            editor.apply();

                            try
                            {
                                // The id is URL-encoded in UTF-8 before it goes to analytics. A
                                // failure is only printed, and the id stays saved in preferences.
                                String encodedUserId = URLEncoder.encode(controller.bfUser, StandardCharsets.UTF_8.toString());
                                controller.firebaseAnalytics.setUserId(encodedUserId);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                });
            }

            // The async callback may not have written yet, so this can be an earlier stored id or
            // empty. In that case the callback sets the analytics id itself.
            final String userId = prefs.getString("UserID", "");
            if(!userId.isEmpty())
            {
                try
                {
                    String encodedUserId = URLEncoder.encode(userId, StandardCharsets.UTF_8.toString());
                    controller.firebaseAnalytics.setUserId(encodedUserId);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        if(controller != null && tag != null)
        {
            LayoutInflater inflater = (LayoutInflater)controller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Terms pages leave the action bar untouched.
            if(!tag.equals("Terms"))
            {
                if(tag.equals("Home"))
                {
                    controller.aBar.showActionBarHome(Objects.requireNonNull(controller.getSupportActionBar()), inflater, controller.appVersion);
                }
                else if(tag.equals("Web"))
                {
                    controller.aBar.showActionBarWeb(Objects.requireNonNull(controller.getSupportActionBar()), inflater, controller.appVersion);
                }
                else
                {
                    controller.aBar.showActionBar(Objects.requireNonNull(controller.getSupportActionBar()), inflater, controller.appVersion);
                }
                controller.getSupportActionBar().show();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //noinspection ConstantConditions
        if(controller != null)
        controller.pageStartTime = System.currentTimeMillis();

        //noinspection ConstantConditions
        if(controller != null && controller.currentPage != null && !controller.currentPage.equals("Top") && tag != null)
        {
            controller.closeSearch();

            // When activity resumes, the window pans to keep the focused view visible above the keyboard
            if(getActivity() != null)
            {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }

            // Terms still gets search closed and pan mode set, but skips the bottom menu and
            // action bar updates.
            if(tag.equals("Terms"))
            {
                return;
            }

            controller.updateBottomMenu();
            System.out.println("Tag: " + tag);
            System.out.println("Current: " + controller.aBar.currentBar);
            LayoutInflater inflater = (LayoutInflater)controller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(tag.equals("Home"))
            {
                controller.aBar.showActionBarHome(controller.getSupportActionBar(), inflater, controller.appVersion);
            }
            else if(tag.equals("Web") && !controller.aBar.currentBar.equals("Web"))
            {
                controller.aBar.showActionBarWeb(controller.getSupportActionBar(), inflater, controller.appVersion);
            }
            else if(!tag.equals("Web"))
            {
                controller.aBar.showActionBar(controller.getSupportActionBar(), inflater, controller.appVersion);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The container is not attached here (false), because the fragment manager attaches the
        // returned view.
        if (_rootView == null)
        {
            _rootView = inflater.inflate(layoutId, container, false);
        }

        return _rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

}
