/*
 * Base fragment that pairs itself with an SIFragment helper, built in the constructor from a
 * layout resource id and response entries, and exposes itself through the DlgInterface getters.
 * onCreate records in the arguments whether this is a first launch. onCreateView inflates the
 * helper's ResId into contentView and then calls the helper's __onCreateView. onViewCreated wires
 * the click and long-click listeners listed in the helper's OCPars and sets the window to resize
 * for the soft keyboard. CmOk and CmCancel close the fragment by popping the back stack
 * immediately, and each lifecycle override wraps its super call in a DebugMessageObject that is
 * always closed.
 */
package ru.zenmevan.vk.mainuti;

import static ru.zenmevan.vk.mainuti.MainUti.*;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenmevan.angiocode.R;

import java.util.Objects;

public abstract class PFragment extends Fragment implements DlgInterface {

    /**
     * Created in the constructor, so onCreate's non-null check holds; onCreateView reads its ResId
     * and onViewCreated reads its OCPars.
     */
    public SIFragment FrgObject;
    /**
     * Assigned in onCreateView and returned by GetRootView; it stays null before inflation or when
     * inflation fails with a WebView message.
     */
    public View contentView;

    public PFragment(int resId, ResponseEntry... entries) {
        FrgObject = new SIFragment(this, resId, entries);
    }

    /**
     * Pops the top back-stack entry synchronously; any exception thrown while doing so is
     * swallowed, so the call always returns normally, even when nothing was popped.
     */
    public void CmOk() {
        DebugMessageObject dmo = new DebugMessageObject(this, true);
        try {
            LogD("Popping fragment\n");
            LogBackStack();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStackImmediate();
        } catch (Exception ignored) {
            //	Поймали и предотвратили ошибку
        } finally {
            dmo.close();
        }
    }

    /**
     * Same as CmOk, but checks the activity and its manager for null before popping.
     */
    public void CmCancel() {
        DebugMessageObject dmo = new DebugMessageObject(this, true);
        try {
            LogD("Popping fragment\n");
            LogBackStack();
            FragmentActivity a = getActivity();
            if (a != null) {
                FragmentManager fm = a.getSupportFragmentManager();
                if (fm != null)
                    fm.popBackStackImmediate();
            }
        } catch (Exception ignored) {
            //	Поймали и предотвратили ошибку
        } finally {
            dmo.close();
        }
    }

    @Override
    public SIFragment GetSIObject() {
        return FrgObject;
    }
    @Override
    public Object GetIObject() {
        return this;
    }
    @Override
    public Activity GetActivity() {
        return getActivity();
    }
    @Override
    public Bundle GetArguments() {
        // Creates and attaches an empty Bundle when none exists, so callers never get null;
        // onCreate relies on this to store FirstLaunch on a fragment that was given no arguments.
        Bundle a = super.getArguments();
        if (a == null) {
            setArguments(a = new Bundle());
        }
        return a;
    }
    @Override
    public View GetRootView() {
        return contentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try (DebugMessageObject dmo = new DebugMessageObject(this, false)) {
            // FirstLaunch is true only when there is no saved state, so a fragment recreated from
            // a saved state gets false; it is stored before super.onCreate runs.
            GetArguments().putBoolean("FirstLaunch", savedInstanceState == null);
            super.onCreate(savedInstanceState);
            Objects.requireNonNull(FrgObject);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try (DebugMessageObject dmo = new DebugMessageObject(this, true)) {
            try {
                // attachToRoot is false because the fragment manager adds the returned view to the
                // container itself.
                contentView = inflater.inflate(FrgObject.ResId, container, false);
            }
            catch (Exception e) {
                String errmsg = e.getMessage();
                XLog("Failed to create fragment %s: %s\n", GetClassName(this), errmsg);
                // A failure whose message mentions WebView shows MSG_NO_WEBVIEW and returns null,
                // leaving the fragment without a view; any other failure is passed to the thread's
                // default uncaught exception handler.
                if (errmsg != null && errmsg.contains("WebView")) {
                    ErrBox(R.string.MSG_NO_WEBVIEW);
                    return null;
                }
                else {
                    Thread.getDefaultUncaughtExceptionHandler().
                            uncaughtException(Thread.currentThread(), e);
                }
            }

            FrgObject.__onCreateView();
            return contentView;
        }
    }
    @Override
    public void onDestroy() {
        try (DebugMessageObject dmo = new DebugMessageObject(this, false)) {
            super.onDestroy();
        }
    }
    @Override
    public void onDestroyView() {
        try (DebugMessageObject dmo = new DebugMessageObject(this, false)) {
            super.onDestroyView();
        }
    }
    @Override
    public void onDetach() {
        try (DebugMessageObject dmo = new DebugMessageObject(this, false)) {
            super.onDetach();
        }
    }
    @Override
    public void onPause() {
        try (DebugMessageObject dmo = new DebugMessageObject(this, false)) {
            super.onPause();
        }
    }
    @Override
    public void onResume() {
        try (DebugMessageObject dmo = new DebugMessageObject(this, false)) {
            super.onResume();
        }
    }
    @Override
    public void onStop() {
        try (DebugMessageObject dmo = new DebugMessageObject(this, false)) {
            super.onStop();
        }
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        SIFragment fo = FrgObject;
        // For each entry whose view exists, a non-null Listener is installed as a click handler;
        // otherwise LongListener is attached as a long-click handler that returns true, which
        // consumes the press so no ordinary click follows.
        for (SIFragment.OnClickPars pars : fo.OCPars) {
            View v = fo.InterfaceObject.FindChild(pars.ViewId);
            if (v != null) {
                if (pars.Listener != null) {
                    GUI.SetOnClick(fo.InterfaceObject.GetIObject(), pars.ViewId, pars.Listener);
                }
                else {
                    Object iobj = fo.InterfaceObject.GetIObject();
                    // Copied into a local so the lambda captures this entry's listener.
                    GUI.SimpleOnClickListener longListener = pars.LongListener;
                    if (iobj != null) {
                        View lv = GUI._FindChild(iobj, pars.ViewId);
                        if (lv != null) {
                            lv.setOnLongClickListener(clicked -> {
                                longListener.OnClick();
                                return true;
                            });
                        }
                    }
                }
            }
        }

        try {
            Window win = getActivity().getWindow();
            if (win != null) {
                // ADJUST_RESIZE makes the window shrink when the keyboard opens, so the layout is
                // not covered; any failure here is only logged.
                win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        } catch (Exception e) {
            LogError(e, "Keyboard operation failed");
        }
    }
}
