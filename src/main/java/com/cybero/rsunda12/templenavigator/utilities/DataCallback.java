package com.cybero.rsunda12.templenavigator.utilities;

import android.graphics.Bitmap;

import com.cybero.rsunda12.templenavigator.model.Flyer;
import com.cybero.rsunda12.templenavigator.model.TempleMarker;

import java.util.List;

/**
 * Receives the result of an asynchronous load: a flyer, an image or a list of temples, or an
 * error message.
 */
public interface DataCallback {
    void onSuccess(Flyer flyer);

    void onSuccess(Bitmap bitmap);

    void onSuccess(List<TempleMarker> markers);

    void onFail(String errorMsg);
}
