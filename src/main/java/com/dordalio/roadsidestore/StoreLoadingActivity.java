/*
 * Shows an animated loading screen to a signed-in user, then opens a screen chosen by the stored
 * role and the launching link. onCreate applies the theme and sends users without a stored token
 * to AuthActivity. Otherwise it fires a background referral request when the link matches, then
 * installs the drawing view. The view's animator drives one progress value from 0 to 1 over 2.8
 * seconds, and every drawing helper reads it. When the animation ends, openDestination starts the
 * next activity and finishes this one.
 */
package com.dordalio.roadsidestore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

public class StoreLoadingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the stored theme's night mode is in place before the
        // activity sets itself up.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        // A missing token reads as the empty string, so a blank value means no session; the link
        // data is passed on to AuthActivity, and the early return skips the referral and the view.
        if (SecurePreferences.get(this).getString("token", "").isBlank()) {
            startActivity(new Intent(this, AuthActivity.class).setData(getIntent().getData()));
            finish();
            return;
        }
        // The referral runs on its own thread, so it never delays the animation or the later
        // navigation.
        applyReferralLinkIfPresent();
        setContentView(new StoreLoadingView());
    }

    private void applyReferralLinkIfPresent() {
        Uri uri = getIntent().getData();
        if (uri == null) return;
        List<String> segments = uri.getPathSegments();
        // Only a path of exactly the form open/referral/ followed by six digits qualifies:
        // /open/referral/123456 posts {"code":"123456"}, while /open/referral/12345 or a longer
        // code sends nothing.
        if (segments.size() < 3 || !"open".equals(segments.get(0)) || !"referral".equals(segments.get(1)) || !segments.get(2).matches("[0-9]{6}")) return;
        String code = segments.get(2);
        // The token is read here on the main thread and captured by the worker thread.
        String token = SecurePreferences.get(this).getString("token", "");
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL("https://app-backend.example/api/referrals/apply").openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(7000);
                c.setReadTimeout(7000);
                c.setDoOutput(true);
                c.setRequestProperty("Authorization", "Bearer " + token);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) { out.write(new JSONObject().put("code", code).toString().getBytes(StandardCharsets.UTF_8)); }
                // Reading the response code makes the request complete; the response itself is
                // discarded, and any exception, including a 7-second timeout, is dropped without
                // effect on the screen.
                c.getResponseCode();
            } catch (Exception ignored) {} finally { if (c != null) c.disconnect(); }
        }).start();
    }


    final class StoreLoadingView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path tray = new Path();
        /**
         * Animated value in the range 0 to 1, written by updateProgress and read by the road and
         * item drawing on each frame.
         */
        private float progress;

        StoreLoadingView() {
            super(StoreLoadingActivity.this);
            // Software rendering is set so the shadow layer used on the ring fill is drawn.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(2800);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(this::updateProgress);
            animator.addListener(new AnimatorListenerAdapter() {
                // A screen that was left or recreated meanwhile opens nothing.
                @Override public void onAnimationEnd(Animator animation) { if (!isFinishing() && !isDestroyed()) openDestination(); }
            });
            // Posting defers the start until the view's message queue runs, after setContentView
            // has attached it.
            post(animator::start);
        }

        /**
         * Each frame stores the new value, and invalidate schedules onDraw to repaint with it.
         */
        void updateProgress(ValueAnimator animator) { progress = (float) animator.getAnimatedValue(); invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // For a 1080×1920 view, cx is 540 and cy is 998.4, radius is 194.4, and roadY is about
            // 1050.9, just below the ring's centre.
            float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h * 0.52f;
            float radius = Math.min(w, h) * 0.18f;
            float roadY = cy + radius * 0.27f;
            canvas.drawColor(getColor(R.color.brand_primary));

            // Solid glass ring with blue lens and shadow.
            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(24f, 0f, 10f, 0x55000000);
            paint.setColor(0xffdbe8ff);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.clearShadowLayer();

            Path lens = new Path();
            lens.addCircle(cx, cy, radius, Path.Direction.CW);
            // Everything until restore is clipped to the ring, and the half scale around the
            // centre shrinks the road, items and tray, which use fixed pixel offsets; the blue
            // disc also ends up at half the ring's radius.
            canvas.save(); canvas.clipPath(lens); canvas.scale(0.50f, 0.50f, cx, cy);
            paint.setColor(0xff9fc3ff); canvas.drawCircle(cx, cy, radius, paint);
            drawRoad(canvas, w, h, roadY);
            // Tray anchor is 70 px left of centre and 20 px above the road, before scaling; item
            // targets are measured from it.
            float tx = cx - 70f, ty = roadY - 20f;
            for (int i = 0; i < 3; i++) drawMovingItem(canvas, i, w, tx, ty);
            drawTray(canvas, tx, ty);
            canvas.restore();

            // Drawn after restore, so the white outline sits at full size, 2 px inside the ring
            // edge.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4f); paint.setColor(0xccffffff);
            canvas.drawCircle(cx, cy, radius - 2f, paint);
        }

        private void drawRoad(Canvas canvas, float w, float h, float roadY) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xff26364d);
            canvas.drawRect(0, roadY - 70f, w, roadY + 90f, paint);
            paint.setColor(0xff52667f); canvas.drawRect(0, roadY - 66f, w, roadY - 58f, paint); canvas.drawRect(0, roadY + 78f, w, roadY + 86f, paint);
            // The offset wraps every 86 px, the dash spacing, so the pattern scrolls smoothly; for
            // w = 1080 at progress 0.5, 648 % 86 gives 46. The loop starts one period further left
            // so no gap shows at the left edge.
            paint.setColor(0xffffd54f); float offset = (progress * w * 1.20f) % 86f;
            for (float x = -offset - 86f; x < w + 86f; x += 86f) canvas.drawRoundRect(x, roadY + 7f, x + 48f, roadY + 16f, 5f, 5f, paint);
        }

        private void drawMovingItem(Canvas canvas, int index, float w, float tx, float ty) {
            // Item windows are 0.02–0.40, 0.29–0.67 and 0.56–0.94 of progress. local is hidden
            // below 0 or above 1.08, and values from 1 to 1.08 are clamped so the final pose
            // lingers briefly.
            float start = 0.02f + index * 0.27f, end = start + 0.38f;
            float local = (progress - start) / (end - start); if (local < 0 || local > 1.08f) return;
            local = Math.max(0f, Math.min(1f, local));
            // For the first 68% of its window the item slides from 70 px past the right edge to
            // the tray; after that, phase arcs it up and shrinks it. At local 0.84, phase is 0.5,
            // so y is ty − 168 and the scale is 0.86.
            float targetX = tx + 72f, startX = w + 70f, x = startX + (targetX - startX) * Math.min(1f, local / 0.68f), y = ty - 22f, scale = 1f;
            if (local > 0.68f) { float phase = (local - 0.68f) / 0.32f; y = ty - 22f - (float) Math.sin(phase * Math.PI) * 125f - phase * 42f; x = targetX + phase * 12f; scale = 1f - phase * 0.28f; }
            // Scaling around the item's own point shrinks it in place instead of pulling it toward
            // the canvas origin.
            canvas.save(); canvas.scale(scale, scale, x, y); drawItem(canvas, x, y, index); canvas.restore();
        }

        /**
         * Index 0 and 1 get their own shapes; any other index uses the third style, whose stem
         * line relies on a 5 px stroke width.
         */
        private void drawItem(Canvas canvas, float x, float y, int i) { paint.setStyle(Paint.Style.FILL); if (i == 0) { paint.setColor(0xffffa726); canvas.drawCircle(x, y, 24f, paint); paint.setColor(0xff2e7d32); canvas.drawOval(x - 5f, y - 35f, x + 13f, y - 20f, paint); } else if (i == 1) { paint.setColor(0xffffd54f); canvas.drawRoundRect(x - 28f, y - 23f, x + 28f, y + 23f, 9f, 9f, paint); paint.setColor(0xffef6c00); canvas.drawRect(x - 5f, y - 30f, x + 5f, y - 17f, paint); } else { paint.setColor(0xff66bb6a); canvas.drawCircle(x, y, 25f, paint); paint.setColor(0xff1b5e20); paint.setStrokeWidth(5f); canvas.drawLine(x, y - 24f, x + 8f, y - 38f, paint); } }

        private void drawTray(Canvas canvas, float x, float y) {
            // The one Paint is shared by all helpers, so each step sets style, colour and width
            // again instead of relying on the previous call.
            paint.setStyle(Paint.Style.FILL); paint.setColor(0x35ffffff); canvas.drawCircle(x + 72f, y - 60f, 88f, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(9f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(0xffffffff);
            tray.reset(); tray.moveTo(x, y - 92f); tray.lineTo(x + 20f, y - 30f); tray.lineTo(x + 122f, y - 30f); tray.lineTo(x + 140f, y - 82f); tray.close(); canvas.drawPath(tray, paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xffffc107); canvas.drawCircle(x + 44f, y - 10f, 12f, paint); canvas.drawCircle(x + 112f, y - 10f, 12f, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0xffffffff); canvas.drawLine(x - 18f, y - 103f, x, y - 92f, paint);
        }
    }

    /**
     * Biller, purchase-entry, packer and delivery roles go to staff screens with employeeShopId,
     * which is 0 when absent. Every other role, including the USER default and VENDOR, follows the
     * link: /open/product/12/34 opens vendor details for shop 12 with product 34.
     */
    public void openDestination() {
        String role = SecurePreferences.get(this).getString("role", "USER");
        Intent next;
        if ("BILLER".equals(role)) next = new Intent(this, BillingActivity.class).putExtra("shopId", SecurePreferences.get(this).getLong("employeeShopId", 0)).putExtra("storeName", "Loading store...");
        else if ("PURCHASE_ENTRY".equals(role)) next = new Intent(this, ProductInventoryActivity.class).putExtra("shopId", SecurePreferences.get(this).getLong("employeeShopId", 0));
        else if ("PACKER".equals(role) || "DELIVERY".equals(role)) next = new Intent(this, OrderStaffActivity.class).putExtra("shopId", SecurePreferences.get(this).getLong("employeeShopId", 0)).putExtra("staffRole", role);
        else { Uri uri = getIntent().getData(); if (uri == null) next = new Intent(this, "VENDOR".equals(role) ? SellerHomeActivity.class : HomeActivity.class); else { List<String> s = uri.getPathSegments(); String first = s.size() > 0 ? s.get(0) : "";
            // The inner else branches bind to the product check. Product or vendor links open
            // vendor details, with product id 0 when absent. Other open paths go home, and
            // non-open paths use the role home. An id that is not a number goes home too.
            try { if ("open".equals(first)) if (s.size() >= 3 && "product".equals(s.get(1))) next = new Intent(this, VendorDetailsActivity.class).putExtra("shopId", Long.parseLong(s.get(2))).putExtra("productId", s.size() > 3 ? Long.parseLong(s.get(3)) : 0); else if (s.size() >= 3 && "vendor".equals(s.get(1))) next = new Intent(this, VendorDetailsActivity.class).putExtra("shopId", Long.parseLong(s.get(2))); else next = new Intent(this, HomeActivity.class); else next = new Intent(this, "VENDOR".equals(role) ? SellerHomeActivity.class : HomeActivity.class); } catch (NumberFormatException e) { next = new Intent(this, HomeActivity.class); } }}
        // The fade transition is set right after startActivity and finish so it applies to this
        // hand-off.
        startActivity(next); finish(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
