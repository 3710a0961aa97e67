/*
 * Looks up layout-direction helpers once, by reflection, in a static initializer that branches on
 * the platform API level. Above level 16 it uses the start/end RelativeLayout rules, the View
 * start/end padding getters and Configuration.getLayoutDirection; below that it falls back to
 * left/right equivalents and an internal boolean resource. The Method objects, rule constants and
 * success flags it stores are static state read by the public helpers. Those helpers return 0 or
 * false when a lookup flag is false or an invocation fails, and log the failure instead of
 * throwing.
 */
package com.velnenor.advancedwidget.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BidiUtil {

    private static final String TAG = BidiUtil.class.getSimpleName();

    /**
     * Both padding getters share sViewReflectionOk, which becomes true only after both lookups
     * succeed.
     */
    private static Method sViewGetPaddingStart;
    private static Method sViewGetPaddingEnd;
    private static boolean sViewReflectionOk;

    /**
     * sDirectionReflectionOk covers whichever direction source the initializer chose; above level
     * 16 it needs both the method and the RTL constant.
     */
    private static Method sGetLayoutDirectionMethod;
    private static boolean sDirectionReflectionOk;

    /**
     * Both rule ids stay 0 if the reflective lookup fails, because the catch blocks are empty.
     */
    public static final int LAYOUT_ALIGN_PARENT_END;
    public static final int LAYOUT_ALIGN_PARENT_START;

    /**
     * sLayoutDirectionRtl is set only above level 16, and sRtlAlphabetField only at level 16 and
     * below, so each is meaningful on one branch only.
     */
    private static int sLayoutDirectionRtl;
    private static int sRtlAlphabetField;

    static {
        // RelativeLayout align
        int layoutAlignParentEnd = 0;
        int layoutAlignParentStart = 0;
        // At level 16 and below, "end" maps to ALIGN_PARENT_RIGHT and "start" to
        // ALIGN_PARENT_LEFT, which assumes left-to-right layout.
        if (Build.VERSION.SDK_INT > 16) {
            try {
                layoutAlignParentEnd = Class.forName("android.widget.RelativeLayout")
                        .getDeclaredField("ALIGN_PARENT_END").getInt(null);
                layoutAlignParentStart = Class.forName("android.widget.RelativeLayout")
                        .getDeclaredField("ALIGN_PARENT_START").getInt(null);
            } catch (NoSuchFieldException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (ClassNotFoundException e) {
            }
        } else {
            try {
                layoutAlignParentEnd = Class.forName("android.widget.RelativeLayout")
                        .getDeclaredField("ALIGN_PARENT_RIGHT").getInt(null);
                layoutAlignParentStart = Class.forName("android.widget.RelativeLayout")
                        .getDeclaredField("ALIGN_PARENT_LEFT").getInt(null);
            } catch (NoSuchFieldException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (ClassNotFoundException e) {
            }
        }
        // A static final field must be assigned exactly once, so the try blocks fill locals and
        // the fields are set afterwards.
        LAYOUT_ALIGN_PARENT_END = layoutAlignParentEnd;
        LAYOUT_ALIGN_PARENT_START = layoutAlignParentStart;

        if (Build.VERSION.SDK_INT > 16) {
            try {
                sViewGetPaddingStart = View.class.getMethod("getPaddingStart");
                sViewGetPaddingEnd = View.class.getMethod("getPaddingEnd");
                sViewReflectionOk = true;
            } catch (IllegalArgumentException e) {
                sViewReflectionOk = false;
            } catch (NoSuchMethodException e) {
                sViewReflectionOk = false;
            }
        } else {
            // Start/end padding is approximated by left/right padding here, so right-to-left
            // layouts are not mirrored.
            try {
                sViewGetPaddingStart = View.class.getMethod("getPaddingLeft");
                sViewGetPaddingEnd = View.class.getMethod("getPaddingRight");
                sViewReflectionOk = true;
            } catch (IllegalArgumentException e) {
                sViewReflectionOk = false;
            } catch (NoSuchMethodException e) {
                sViewReflectionOk = false;
            }
        }

        if (Build.VERSION.SDK_INT > 16) {
            try {
                sGetLayoutDirectionMethod = Configuration.class.getMethod("getLayoutDirection");
                sLayoutDirectionRtl = Class.forName("android.view.View")
                        .getDeclaredField("LAYOUT_DIRECTION_RTL").getInt(null);
                sDirectionReflectionOk = true;
            } catch (IllegalArgumentException e) {
                sDirectionReflectionOk = false;
            } catch (NoSuchMethodException e) {
                sDirectionReflectionOk = false;
            } catch (NoSuchFieldException e) {
                sDirectionReflectionOk = false;
            } catch (IllegalAccessException e) {
                sDirectionReflectionOk = false;
            } catch (ClassNotFoundException e) {
                sDirectionReflectionOk = false;
            }
        } else {
            try {
                // getField yields the resource id of the internal boolean, not its value;
                // isRtlAlphabet resolves it later through Resources.getBoolean.
                sRtlAlphabetField = Class.forName("com.android.internal.R$bool")
                        .getField("alphabet_isRtl").getInt(null);
                sDirectionReflectionOk = true;
            } catch (NoSuchFieldException e) {
                sDirectionReflectionOk = false;
            } catch (IllegalArgumentException e) {
                sDirectionReflectionOk = false;
            } catch (IllegalAccessException e) {
                sDirectionReflectionOk = false;
            } catch (ClassNotFoundException e) {
                sDirectionReflectionOk = false;
            }
        }
    }

    /**
     * Returns 0 both for a real zero padding and for unavailable or failed reflection, so callers
     * cannot tell the two apart.
     */
    public static final int viewGetPaddingEnd(View view) {
        int end = 0;
        if (sViewReflectionOk) {
            try {
                // invoke returns a boxed Integer, which is unboxed here; a failure leaves end at
                // 0.
                end = ((Integer)sViewGetPaddingEnd.invoke(view)).intValue();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Failed to invoke sTextViewGetPadding Start/End method", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Failed to invoke sTextViewGetPadding Start/End method", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Failed to invoke sTextViewGetPadding Start/End method", e);
            }
        }
        return end;
    }

    public static final int viewGetPaddingStart(View view) {
        int start = 0;
        if (sViewReflectionOk) {
            try {
                start = ((Integer)sViewGetPaddingStart.invoke(view)).intValue();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Failed to invoke sTextViewGetPadding Start/End method", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Failed to invoke sTextViewGetPadding Start/End method", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Failed to invoke sTextViewGetPadding Start/End method", e);
            }
        }
        return start;
    }

    /**
     * Above level 16 the result is true only when the configuration's layout direction equals the
     * reflected LAYOUT_DIRECTION_RTL value. At level 16 and below it reads the internal boolean
     * resource from the context's resources. Any failed lookup gives false.
     */
    public static final boolean isRtlAlphabet(final Context context) {
        boolean direction = false;
        // This check repeats the initializer's level test, so each branch reads only the field its
        // matching initializer set.
        if (Build.VERSION.SDK_INT > 16) {
            if (sDirectionReflectionOk) {
                try {
                    direction = ((Integer)sGetLayoutDirectionMethod.invoke(context.getResources()
                            .getConfiguration())).intValue() == sLayoutDirectionRtl;
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Failed to invoke sGetLayoutDirectionMethod", e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Failed to invoke sGetLayoutDirectionMethod", e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "Failed to invoke sGetLayoutDirectionMethod", e);
                }
            }
        } else {
            if (sDirectionReflectionOk) {
                try {
                    // A missing resource id throws Resources.NotFoundException, which is logged
                    // and leaves direction false.
                    direction = context.getResources().getBoolean(sRtlAlphabetField);
                } catch (Resources.NotFoundException e) {
                    Log.e(TAG, "Failed to get RtlAlphabetField", e);
                }
            }
        }
        return direction;
    }
}
