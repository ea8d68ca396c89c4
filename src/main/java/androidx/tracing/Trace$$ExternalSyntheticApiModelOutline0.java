/*
 * Static helpers that each either build one Android platform object from their arguments or set
 * one field on the object passed first. They share no state and may be called in any order.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Overloads named m differ only in parameter types, so the argument types a caller passes
     * choose the constructor or field used.
     */
    public static /* bridge */ /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* bridge */ /* synthetic */ NotificationChannelGroup m(String str, CharSequence charSequence) {
        return new NotificationChannelGroup(str, charSequence);
    }

    public static /* bridge */ /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static /* bridge */ /* synthetic */ void m() {
    }

    public static /* bridge */ /* synthetic */ void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * Named m$1 because its parameters match the method above, and one name cannot hold two
     * identical signatures. This one writes outColorSpace.
     */
    public static /* bridge */ /* synthetic */ void m$1(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }

    /**
     * A null options argument throws NullPointerException before any field is set.
     */
    public static /* bridge */ /* synthetic */ void m(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    /**
     * Stores the array reference itself, not a copy, so later changes to the array show through.
     */
    public static /* bridge */ /* synthetic */ void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static /* bridge */ /* synthetic */ void m$1() {
    }
}
