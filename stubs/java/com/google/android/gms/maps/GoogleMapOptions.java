package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for the Maps SDK's GoogleMapOptions (the Maps SDK can't draw or call back on these
 * machines): the start camera and whether the map lives with the fragment's view. Parcelable, as
 * the real one, since SupportMapFragment keeps it in its arguments.
 */
public final class GoogleMapOptions implements Parcelable {

    private CameraPosition camera;
    private Boolean useViewLifecycleInFragment;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycleInFragment) {
        this.useViewLifecycleInFragment = useViewLifecycleInFragment;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    public Boolean getUseViewLifecycleInFragment() {
        return useViewLifecycleInFragment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(camera, flags);
        dest.writeInt(useViewLifecycleInFragment == null ? -1 : (useViewLifecycleInFragment ? 1 : 0));
    }

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.camera = in.readParcelable(CameraPosition.class.getClassLoader());
            int useViewLifecycle = in.readInt();
            options.useViewLifecycleInFragment = useViewLifecycle == -1 ? null : useViewLifecycle == 1;
            return options;
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
