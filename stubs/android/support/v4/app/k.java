/*
 * Stand-in for the support library's Fragment, under the obfuscated name android.support.v4.app.k
 * that the fragments extend. It extends the platform's Fragment and holds only the obfuscated
 * members that the fragments call or override, each joined to the platform's own.
 */
package android.support.v4.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class k extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        a(activity);
    }

    public void a(Activity activity) {
    }

    @Override
    public void onPause() {
        super.onPause();
        d();
    }

    public void d() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        e(isVisibleToUser);
    }

    public void e(boolean isVisibleToUser) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        q();
    }

    public void q() {
    }

    public Activity g() {
        return getActivity();
    }

    public Activity h() {
        return getActivity();
    }

    public void a(Intent intent) {
        startActivity(intent);
    }
}
