// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2.RxPermissions): request/requestEach
// as Observables. Granted permissions answer at once; the others are asked from the system
// through a headless fragment and answer when the user replies.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final FragmentActivity activity;

    public RxPermissions(@NonNull FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return requestEach(permissions).toList().map(list -> {
            for (Permission p : list) if (!p.granted) return false;
            return true;
        }).toObservable();
    }

    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            List<Permission> granted = new ArrayList<>();
            for (String p : permissions) {
                if (ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(new Permission(p, true, false));
                } else {
                    missing.add(p);
                }
            }
            // With no permissions given this completes at once, so request answers true, whereas
            // the library throws IllegalArgumentException.
            if (missing.isEmpty()) return Observable.fromIterable(granted);
            RequestFragment fragment = new RequestFragment();
            Bundle args = new Bundle();
            args.putStringArray("permissions", missing.toArray(new String[0]));
            fragment.setArguments(args);
            activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            // Granted answers come first and the asked ones after, whereas the library emits them
            // in the order the permissions were given.
            return Observable.fromIterable(granted).concatWith(fragment.answers);
        });
    }

    public static class RequestFragment extends Fragment {
        final ReplaySubject<Permission> answers = ReplaySubject.create();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String[] permissions = getArguments() == null ? null : getArguments().getStringArray("permissions");
            if (savedInstanceState != null || permissions == null) {
                // Recreated after the process died: the subscriber that asked is gone.
                requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, 42);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                boolean ok = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                answers.onNext(new Permission(permissions[i], ok, !ok && shouldShowRequestPermissionRationale(permissions[i])));
            }
            answers.onComplete();
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
