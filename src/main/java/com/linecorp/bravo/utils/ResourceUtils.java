/*
 * Gives static access to app resources through a single Context stored by setContext. The name
 * lookups resolve an identifier of drawable or string type within the context's package. The other
 * helpers read drawables, strings, dimensions, colors and the display density. Every helper except
 * getColor needs setContext to have been called first.
 */
package com.linecorp.bravo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * 리소스에 접근하기위한 헬퍼
 *
 */
public class ResourceUtils {
    /**
     * Static, so the stored context stays referenced until setContext replaces it.
     */
    private static Context context;

    public static void setContext(Context context) {
        ResourceUtils.context = context;
    }

    /**
     * 이름으로 drawable 리소스 id를 구함
     */
    public static int getDrawableResourceIdByName(String expressionId) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when no resource has that name and type.
        return res.getIdentifier(expressionId, "drawable", context.getPackageName());
    }

    public static int getStringResourceIdByName(String stringId) {
        Resources res = context.getResources();
        return res.getIdentifier(stringId, "string", context.getPackageName());
    }

    public static Drawable getDrawable(int drawableId) {
        return context.getResources().getDrawable(drawableId);
    }

    public static String getStringById(int id) {
        return context.getResources().getString(id);
    }

    public static float getDimension(int id) {
        return context.getResources().getDimension(id);
    }

    public static float getPixelFromDp(float dp) {
        // Multiplies by the display density, so 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * context 설정 전에 호출되면 0 을 리턴
     */
	public static int getColor(int resourceId) {
		
		if (context == null) {
			return 0;
		}
		
		return context.getResources().getColor(resourceId);
	}
}
