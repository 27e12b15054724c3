/*
 * Checks app classes that wrap or mirror library behaviour by calling them the way the app would.
 * The classes covered are cookie handling on the Apache HTTP cookie API, a text appearance applied
 * to a material paint helper, colour helpers in ThemeUtils, a package-private static layout
 * builder reached by reflection, and two ad load tasks. Theme-dependent checks go through a
 * ContextThemeWrapper on AppTheme, so attributes resolve as they do on the app's screens. The ad
 * test depends on idling the main looper to deliver its failure callbacks.
 */
package com.brarifen.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.brarifen.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.material.internal.TextPaintHelper;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ads.AppOpenAdLoadTask;
import app.ads2.AdLoadCallback;
import app.ads2.InterstitialAdLoader;
import app.http.cookie.ClientCookie;
import app.http.cookie.CookieSpecFactory;
import app.http.cookie.SecureCookieHandler;
import app.theme.TextAppearance;
import app.util.ThemeUtils;

/** J20: the library-style classes do what their names say, through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class LibraryClassesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's theme, as a view of one of its screens would see it. */
    private final Context themed = new ContextThemeWrapper(app, R.style.AppTheme);

    @Test
    public void secureHandlerMarksOnlyClientCookiesDiscarded() throws Exception {
        Date now = new Date();
        // The ClientCookie starts unexpired and is expired by SecureCookieHandler.parse, a state
        // that survives clone. A library BasicClientCookie given the same call stays unexpired.
        ClientCookie client = new ClientCookie("sid", "1");
        BasicClientCookie plain = new BasicClientCookie("sid", "1");
        assertFalse(client.isExpired(now));
        new SecureCookieHandler().parse(client, "");
        new SecureCookieHandler().parse(plain, "");
        assertTrue(client.isExpired(now));
        assertTrue(((ClientCookie) client.clone()).isExpired(now));
        assertFalse(plain.isExpired(now));
    }

    @Test
    public void specFactoryTakesDatePatternsAndSingleHeader() throws Exception {
        BasicHttpParams params = new BasicHttpParams();
        // The date pattern lets Expires=20300101 parse, and the single-header flag makes
        // formatCookies join both cookies into one header.
        params.setParameter("http.protocol.cookie-datepatterns", List.of("yyyyMMdd"));
        params.setBooleanParameter("http.protocol.single-cookie-header", true);
        CookieSpec spec = new CookieSpecFactory().newInstance(params);
        CookieOrigin origin = new CookieOrigin("example.com", 80, "/", false);
        BasicHeader header = new BasicHeader("Set-Cookie2", "a=1; Version=1; Expires=20300101, b=2; Version=1");
        List<Cookie> cookies = spec.parse(header, origin);
        // Date's year argument counts from 1900 and its month from 0, so this is the first of
        // January of the year given in the header.
        assertEquals(new Date(130, 0, 1), cookies.get(0).getExpiryDate());
        assertEquals(1, spec.formatCookies(cookies).size());

        // Built with null params, the spec formats one header per cookie and rejects the yyyyMMdd
        // expiry, so parse throws.
        CookieSpec plain = new CookieSpecFactory().newInstance(null);
        assertEquals(2, plain.formatCookies(cookies).size());
        assertThrows(MalformedCookieException.class, () -> plain.parse(header, origin));
    }

    @Test
    public void textAppearanceStylesThePaint() {
        TextAppearance badge = new TextAppearance(themed, R.style.TextAppearance_MaterialComponents_Badge);
        // Built with null, the helper only holds a TextPaint, and setTextAppearance copies the
        // badge style's size, colour and typeface into it.
        TextPaintHelper holder = new TextPaintHelper(null);
        holder.setTextAppearance(badge, themed);
        TextPaint paint = holder.getTextPaint();
        assertEquals(app.getResources().getDimension(R.dimen.mtrl_badge_text_size), paint.getTextSize(), 0f);
        assertEquals(Color.WHITE, paint.getColor()); // ?attr/colorOnError of the app's theme
        assertEquals(Typeface.create("sans-serif-medium", Typeface.NORMAL), paint.getTypeface());
    }

    @Test
    public void themeUtilsColours() {
        // A grey of 127 counts as dark and 128 does not, which pins the threshold between them.
        assertTrue(ThemeUtils.isColorDark(Color.rgb(127, 127, 127)));
        assertFalse(ThemeUtils.isColorDark(Color.rgb(128, 128, 128)));
        // withAlpha replaces only the alpha byte: 0.4 of 255 is 102, or 0x66, on the same RGB
        // 0x123456.
        assertEquals(0x66123456, ThemeUtils.withAlpha(0xFF123456, 0.4f));
        int primary = ThemeUtils.getColorAttr(themed, android.R.attr.textColorPrimary);
        // Given 0, the state list defaults to textColorPrimary and uses its 40% alpha form for the
        // disabled state.
        ColorStateList states = ThemeUtils.createColorStateList(themed, 0);
        assertEquals(primary, states.getDefaultColor());
        assertEquals(ThemeUtils.withAlpha(primary, 0.4f),
                states.getColorForState(new int[] {-android.R.attr.state_enabled}, 0));
        assertEquals(0x4D000000, ThemeUtils.getHintColor(themed)); // dark text: black hint
        int accent = app.getColor(R.color.colorAccent);
        assertEquals(accent, ThemeUtils.resolveColorStateList(themed, R.attr.colorAccent, null).getDefaultColor());
        ColorStateList fallback = ColorStateList.valueOf(Color.RED);
        // When the attribute doesn't resolve in this theme, the very fallback instance passed in
        // is returned.
        assertSame(fallback, ThemeUtils.resolveColorStateList(themed, R.attr.chipIconTint, fallback));
    }

    @Test
    public void staticLayoutBuilderKeepsWidthAndEllipsizesOneLine() throws Exception {
        String text = "one two three four five six seven eight nine ten eleven twelve";
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        int width = (int) (paint.measureText(text) / 4); // the text needs four lines or more
        StaticLayout end = build(text, paint, width, 1);
        assertEquals(width, end.getWidth());
        String head = end.getText().toString().replace("\u2026", ""); // cut to the width up front
        // With the ellipsis character removed, the one-line result is a strict prefix of the text.
        assertTrue(head.length() < text.length() && text.startsWith(head));
        // with more lines the layout breaks and ellipsizes the whole text itself
        assertEquals(text, build(text, paint, width, 3).getText().toString());
    }

    /** StaticLayoutBuilder is package-private, as material's StaticLayoutBuilderCompat it stands for is internal. */
    private static StaticLayout build(String text, TextPaint paint, int width, int maxLines) throws Exception {
        // Looked up by name, and setAccessible is set on each method, so the calls can be made
        // from this package.
        Class<?> c = Class.forName("com.google.android.material.internal.StaticLayoutBuilder");
        Method obtain = c.getDeclaredMethod("obtain", CharSequence.class, TextPaint.class, int.class);
        Method lines = c.getDeclaredMethod("setMaxLines", int.class);
        Method ellipsize = c.getDeclaredMethod("setEllipsize", TextUtils.TruncateAt.class);
        Method build = c.getDeclaredMethod("build");
        for (Method m : new Method[] {obtain, lines, ellipsize, build}) m.setAccessible(true);
        // obtain is static and is invoked with a null receiver; the builder it returns is then
        // configured in place and built.
        Object builder = obtain.invoke(null, text, paint, width);
        lines.invoke(builder, maxLines);
        ellipsize.invoke(builder, TextUtils.TruncateAt.END);
        return (StaticLayout) build.invoke(builder);
    }

    @Test
    public void adLoadTasksReportNoFill() {
        List<LoadAdError> errors = new ArrayList<>();
        AdRequest request = new AdRequest.Builder().build();
        // Each task runs synchronously here, and both are expected to fail with a no-fill error.
        new AppOpenAdLoadTask(app, "open", request, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                errors.add(error);
            }
        }).run();
        new InterstitialAdLoader(app, "interstitial", request, new AdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                errors.add(error);
            }
        }).run();
        assertTrue(errors.isEmpty()); // reported later, on the main thread
        // Idling runs the posted failure callbacks, one per task.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, errors.size());
        for (LoadAdError e : errors) assertEquals(LoadAdError.ERROR_CODE_NO_FILL, e.getCode());
    }
}
