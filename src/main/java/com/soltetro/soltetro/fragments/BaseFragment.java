/*
 * Base class for the app's fragments. It reaches the hosting MainActivity by casting
 * getActivity(), forwards action-bar titles to it, and strips a Saudi prefix from phone numbers.
 */
package com.soltetro.soltetro.fragments;

import android.support.v4.app.Fragment;

import com.soltetro.soltetro.activities.MainActivity;

public class BaseFragment extends Fragment {

    /**
     * Skipped while the fragment is detached, because getActivity(), and so getMainActivity(), is
     * then null.
     */
    public void setActionBarTitle(int titleId) {
        if (getMainActivity() != null) {
            getMainActivity().setActionBarTitle(titleId);
        }
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * The local part of a Saudi number: "+966501234567", "966501234567" and "0501234567" all give
     * "501234567". Null gives "".
     */
    public String splitPhoneCode(String phone) {
        if (phone == null) {
            return "";
        }
        // The ^ anchor and replaceFirst remove one leading prefix only, and "+966" is tried before
        // "966", so "+9660501" becomes "0501".
        return phone.replaceFirst("^(\\+966|966|0)", "");
    }
}
