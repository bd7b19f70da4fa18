/*
 * Shows nearby vendors in a scrolling list and adds a native ad slot after every five vendors when
 * live ads are allowed. submit replaces the vendor list and grows or shrinks the ad list to match.
 * getItemViewType, onBindViewHolder and the ad loader all use the same position arithmetic to map
 * each row to a vendor or an ad. Images and place names are fetched on a three-thread pool and
 * posted back to the main thread, where a tag on the target view decides whether the result still
 * applies. release destroys the loaded ads and stops the pool.
 */
package com.dordalio.roadsidestore;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row type for a vendor card; it is inflated from item_store.
     */
    private static final int VIEW_STORE = 0;
    /**
     * Row type for an ad slot; it is inflated from item_native_ad, whose root must be a
     * NativeAdView.
     */
    private static final int VIEW_AD = 1;
    /** Five vendors, then one native ad. */
    private static final int VENDORS_PER_AD = 5;

    private final Context context;
    /**
     * Vendors in display order, without ads; a vendor's index here is its adapter position minus
     * the ad rows before it.
     */
    private final List<StoreItem> items = new ArrayList<>();
    /**
     * One entry per ad slot, null until an ad loads or when loading failed; slot k sits at adapter
     * position k * 6 + 5.
     */
    private final List<NativeAd> nativeAds = new ArrayList<>();
    /**
     * Shared by image downloads and reverse geocoding, and shut down in release.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Resolved place names keyed by store id, written from pool threads and read on the main
     * thread; entries outlive each submit.
     */
    private final Map<Long, String> locationNames = new ConcurrentHashMap<>();
    private final Actions actions;
    /**
     * Search text passed to featured so each card can show the product that matches it.
     */
    private String query = "";

    public interface Actions {
        void onProductViewed(StoreItem store, StoreItem.ProductItem product);
        void onViewProducts(StoreItem store);
        void onMeetRequest(StoreItem store);
        void onDirections(StoreItem store);
    }

    public StoreAdapter(Context context, Actions actions) {
        this.context = context;
        this.actions = actions;
    }

    /**
     * Replaces all rows at once and keeps existing ad slots that are still needed, so they are not
     * reloaded.
     */
    public void submit(List<StoreItem> stores, String searchQuery) {
        query = searchQuery == null ? "" : searchQuery;
        items.clear();
        items.addAll(stores);
        // One ad per full group of five vendors: 12 vendors give 2 ads, 4 vendors give none, and
        // every slot is dropped when live ads are off.
        int adCount = AdMobDailyLimits.liveAdsEnabled(context)
                ? items.size() / VENDORS_PER_AD : 0;
        // Surplus ads are taken from the end, so lower slot indexes and their positions stay
        // valid.
        while (nativeAds.size() > adCount) {
            NativeAd ad = nativeAds.remove(nativeAds.size() - 1);
            if (ad != null) ad.destroy();
        }
        // A null placeholder reserves the slot before the load starts, so the load callback can
        // fill that index later.
        while (nativeAds.size() < adCount) {
            int slot = nativeAds.size();
            nativeAds.add(null);
            loadNativeAd(slot);
        }
        // A full refresh is used because the vendor count, ad count and ad positions can all
        // change together.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return isAdPosition(position) ? VIEW_AD : VIEW_STORE;
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return viewType == VIEW_AD
                ? new AdHolder(inflater.inflate(R.layout.item_native_ad, parent, false))
                : new Holder(inflater.inflate(R.layout.item_store, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderBase, int position) {
        if (holderBase instanceof AdHolder) {
            // Each ad row closes a group of six rows, so position 11 maps to ad index 11 / 6 = 1.
            NativeAd ad = nativeAds.get(position / (VENDORS_PER_AD + 1));
            ((AdHolder) holderBase).bind(ad);
            return;
        }
        Holder h = (Holder) holderBase;
        // Subtracts the ads shown before this row, capped at the ad count: with 2 ads, position 12
        // gives 12 - 2 = 10 and position 4 gives 4 - 0 = 4.
        int storePosition = position - Math.min(position / (VENDORS_PER_AD + 1), nativeAds.size());
        StoreItem s = items.get(storePosition);
        // May be null; every product field below then falls back to a placeholder text or the
        // storefront icon.
        StoreItem.ProductItem p = s.featured(query);
        h.name.setText(s.name);
        // Builds a line such as "Vegetables - Leafy vegetables  •  850 m  •  Open  •  Delivery".
        h.meta.setText(pretty(s.category)
                + ((s.subcategory == null || s.subcategory.isBlank()) ? "" : " - " + s.subcategory)
                + "  •  " + formatDistance(s.distanceKm) + "  •  "
                + (s.open ? "Open" : "Closed")
                + (s.deliveryAvailable ? "  •  Delivery" : ""));
        // The store id tag lets a late geocoding result fill this view only if the holder still
        // shows the same store.
        h.location.setTag(s.id);
        // A stored address is used directly; otherwise a place name is resolved from the
        // coordinates in the background.
        if (s.address != null && !s.address.isBlank()) h.location.setText(s.address + " • " + s.paymentLabel());
        else loadLocationName(h.location, s);
        h.delivery.setVisibility(s.deliveryAvailable ? View.VISIBLE : View.GONE);
        h.rating.setText(s.ratingCount > 0
                ? String.format(Locale.getDefault(), "★ %.1f  (%d)", s.averageRating, s.ratingCount)
                : "★ New seller • No ratings yet");
        h.product.setText(p == null ? "Products coming soon"
                : (p.trending ? "Trending: " : "") + p.name);
        h.price.setText(p == null ? "" : "₹" + p.price + " / " + p.unit);
        bindDiscount(h.discount, p == null ? 0 : p.discountPercent);
        // Resetting the icon and the tag stops a recycled holder from keeping the previous
        // vendor's picture or accepting its pending download.
        h.image.setImageResource(R.drawable.ic_storefront);
        h.image.setTag(null);
        if (p != null && p.imageUrl != null && !p.imageUrl.isBlank()) {
            // Relative paths are prefixed with the site origin.
            String imageUrl = p.imageUrl.startsWith("/")
                    ? "https://market-app.example" + p.imageUrl : p.imageUrl;
            loadImage(h.image, imageUrl);
        }
        // One listener serves both the image and the product name; it does nothing when the vendor
        // has no featured product.
        View.OnClickListener productAction = v -> {
            if (p == null) return;
            actions.onProductViewed(s, p);
            new MaterialAlertDialogBuilder(v.getContext())
                    .setTitle(p.name)
                    .setMessage("₹" + p.price + " per " + p.unit + "\n\n"
                            + p.viewCount + " product views")
                    .setPositiveButton("Close", null)
                    .show();
        };
        h.image.setOnClickListener(productAction);
        h.product.setOnClickListener(productAction);
        h.productsButton.setContentDescription("View " + s.name + " and " + s.products.size() + " products");
        h.productsButton.setOnClickListener(v -> actions.onViewProducts(s));
        h.shareProduct.setVisibility(View.VISIBLE);
        h.shareProduct.setOnClickListener(v -> share(v.getContext(),
                "Check out " + s.name + " on RoadsideStore",
                "https://market-app.example/open/vendor/" + s.id));
        h.directions.setOnClickListener(v -> actions.onDirections(s));
        // The meet button appears only when the vendor shares a live position and that position is
        // fresh.
        h.meet.setVisibility(s.liveTracking && s.locationFresh ? View.VISIBLE : View.GONE);
        h.meet.setOnClickListener(v -> actions.onMeetRequest(s));
    }

    @Override
    public int getItemCount() {
        return items.size() + nativeAds.size();
    }

    /**
     * True for the last row of each group of six, but only while that group has an ad entry: with
     * 10 vendors and 2 ads, positions 5 and 11.
     */
    private boolean isAdPosition(int position) {
        return position % (VENDORS_PER_AD + 1) == VENDORS_PER_AD
                && position / (VENDORS_PER_AD + 1) < nativeAds.size();
    }

    private void loadNativeAd(int slot) {
        if (!AdMobDailyLimits.liveAdsEnabled(context)) return;
        AdLoader loader = new AdLoader.Builder(context, AdMobDailyLimits.nativeUnit(context))
                .forNativeAd(ad -> {
                    // A later submit may have removed this slot; the loaded ad is then destroyed
                    // instead of stored.
                    if (slot >= nativeAds.size()) { ad.destroy(); return; }
                    NativeAd old = nativeAds.set(slot, ad);
                    if (old != null) old.destroy();
                    // Same position formula as isAdPosition; the bounds check skips rows that no
                    // longer exist.
                    int adAdapterPosition = slot * (VENDORS_PER_AD + 1) + VENDORS_PER_AD;
                    if (adAdapterPosition < getItemCount()) notifyItemChanged(adAdapterPosition);
                })
                .withAdListener(new AdListener() {
                    // The slot stays null, and the refresh lets bind collapse the row to zero
                    // height.
                    @Override public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        int adAdapterPosition = slot * (VENDORS_PER_AD + 1) + VENDORS_PER_AD;
                        if (adAdapterPosition < getItemCount()) notifyItemChanged(adAdapterPosition);
                    }
                })
                .build();
        loader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Destroys the loaded ads and stops the pool, including tasks already running; nothing else
     * here recreates the pool.
     */
    public void release() {
        for (NativeAd ad : nativeAds) if (ad != null) ad.destroy();
        nativeAds.clear();
        images.shutdownNow();
    }

    /**
     * A cached name is shown at once; otherwise a placeholder is shown while the lookup runs on
     * the pool.
     */
    private void loadLocationName(TextView view, StoreItem store) {
        String cached = locationNames.get(store.id);
        if (cached != null) {
            view.setText(cached);
            return;
        }
        view.setText("Finding store location...");
        // The application context is used so the background task does not keep the screen's
        // context.
        Context appContext = view.getContext().getApplicationContext();
        images.execute(() -> {
            // Coordinates to four decimals are the fallback when there is no geocoder, no result
            // or an exception.
            String resolved = String.format(Locale.getDefault(), "%.4f, %.4f",
                    store.latitude, store.longitude);
            try {
                if (Geocoder.isPresent()) {
                    List<Address> addresses = new Geocoder(appContext, Locale.getDefault())
                            .getFromLocation(store.latitude, store.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address a = addresses.get(0);
                        String locality = a.getSubLocality();
                        String city = a.getLocality();
                        String admin = a.getAdminArea();
                        // Preference order: sublocality plus city, then city, then administrative
                        // area.
                        if (locality != null && !locality.isBlank()) {
                            resolved = locality + (city == null ? "" : ", " + city);
                        } else if (city != null && !city.isBlank()) resolved = city;
                        else if (admin != null && !admin.isBlank()) resolved = admin;
                    }
                }
            } catch (Exception ignored) {}
            String finalText = resolved;
            // The fallback is cached too, so a failed lookup is not retried for this store while
            // the adapter lives.
            locationNames.put(store.id, finalText);
            main.post(() -> {
                // The tag holds a boxed Long, so the id is boxed the same way before comparing.
                if (Long.valueOf(store.id).equals(view.getTag())) view.setText(finalText);
            });
        });
    }

    private void loadImage(ImageView view, String url) {
        // The tag marks the URL this view wants now; a rebind changes or clears it.
        view.setTag(url);
        images.execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                main.post(() -> {
                    // Applies only if the view still wants this URL and decoding succeeded;
                    // failures leave the storefront icon.
                    if (url.equals(view.getTag()) && bitmap != null) view.setImageBitmap(bitmap);
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Sends the title and link as one plain-text message through the system share chooser.
     */
    private static void share(Context context, String title, String content) {
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, title + "\n" + content),
                "Share with friends and family"));
    }

    /**
     * Tries turn-by-turn walking navigation in the maps app package named in the intent, and falls
     * back to a web directions link when no installed app handles it.
     */
    public static void openDirections(Context context, StoreItem store) {
        Uri uri = Uri.parse("google.navigation:q=" + store.latitude + ","
                + store.longitude + "&mode=w");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://www.google.com/maps/dir/?api=1&destination="
                            + store.latitude + "," + store.longitude + "&travelmode=walking"));
        }
        context.startActivity(intent);
    }

    /**
     * Looks up each card's child views once, so binding does not search the layout again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name, meta, location, rating, delivery, product, price, discount;
        MaterialButton directions, productsButton, meet, shareProduct;
        Holder(@NonNull View v) {
            super(v);
            image = v.findViewById(R.id.productImage);
            name = v.findViewById(R.id.storeName);
            meta = v.findViewById(R.id.storeMeta);
            location = v.findViewById(R.id.storeLocation);
            rating = v.findViewById(R.id.storeRating);
            delivery = v.findViewById(R.id.storeDeliveryBadge);
            product = v.findViewById(R.id.productName);
            price = v.findViewById(R.id.productPrice);
            discount = v.findViewById(R.id.productDiscount);
            directions = v.findViewById(R.id.directionsButton);
            productsButton = v.findViewById(R.id.viewProductsButton);
            shareProduct = v.findViewById(R.id.shareProductButton);
            meet = v.findViewById(R.id.meetVendorButton);
        }
    }

    /**
     * The running pulse is kept in the view's tag, so rebinding a recycled view cancels it and
     * resets scale and alpha first; a percent of zero or less hides the badge.
     */
    private void bindDiscount(TextView discount, double percent) {
        Object old = discount.getTag();
        if (old instanceof ObjectAnimator) ((ObjectAnimator) old).cancel();
        discount.setScaleX(1f);
        discount.setScaleY(1f);
        discount.setAlpha(1f);
        if (percent <= 0) {
            discount.setVisibility(View.GONE);
            discount.setTag(null);
            return;
        }
        discount.setText(discountLabel(percent));
        discount.setVisibility(View.VISIBLE);
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(discount,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.09f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.09f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.82f));
        // Grows the badge by 9% and fades it to 0.82 alpha over 850 ms, then reverses, repeating
        // until cancelled.
        pulse.setDuration(850);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.start();
        discount.setTag(pulse);
    }

    private static String discountLabel(double percent) {
        // Whole numbers lose the decimals: 10.0 gives "10% OFF" and 12.5 gives "12.5% OFF".
        String value = percent == (long) percent ? String.valueOf((long) percent)
                : String.format(Locale.getDefault(), "%.1f", percent);
        return value + "% OFF";
    }

    private static String formatDistance(double km) {
        // Below one kilometre the distance is shown in whole metres: 0.85 gives "850 m" and 2.34
        // gives "2.3 km".
        return km < 1 ? Math.round(km * 1000) + " m"
                : String.format(Locale.getDefault(), "%.1f km", km);
    }

    /**
     * Null gives "Shop"; otherwise only the first letter is capitalised, so "IT_AND_COMPUTERS"
     * gives "It and computers".
     */
    private static String pretty(String value) {
        if (value == null) return "Shop";
        String v = value.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(v.charAt(0)) + v.substring(1);
    }

    /**
     * Registers each asset view with the NativeAdView once, so every later bind only fills in
     * values.
     */
    static class AdHolder extends RecyclerView.ViewHolder {
        final NativeAdView adView;
        final TextView headline, body, advertiser;
        final ImageView icon;
        final MediaView media;
        final MaterialButton action;
        AdHolder(@NonNull View view) {
            super(view);
            adView = (NativeAdView) view;
            headline = view.findViewById(R.id.nativeAdHeadline);
            body = view.findViewById(R.id.nativeAdBody);
            advertiser = view.findViewById(R.id.nativeAdAdvertiser);
            icon = view.findViewById(R.id.nativeAdIcon);
            media = view.findViewById(R.id.nativeAdMedia);
            action = view.findViewById(R.id.nativeAdCallToAction);
            adView.setHeadlineView(headline);
            adView.setBodyView(body);
            adView.setAdvertiserView(advertiser);
            adView.setIconView(icon);
            adView.setMediaView(media);
            adView.setCallToActionView(action);
        }

        void bind(NativeAd ad) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // A null ad collapses the row to zero height and hides it, so an unloaded or failed
            // slot takes no space.
            params.height = ad == null ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setLayoutParams(params);
            itemView.setVisibility(ad == null ? View.INVISIBLE : View.VISIBLE);
            if (ad == null) return;
            headline.setText(ad.getHeadline());
            setOptional(body, ad.getBody());
            setOptional(advertiser, ad.getAdvertiser());
            if (ad.getIcon() != null) {
                icon.setImageDrawable(ad.getIcon().getDrawable());
                icon.setVisibility(View.VISIBLE);
            } else icon.setVisibility(View.GONE);
            if (ad.getMediaContent() != null) {
                media.setMediaContent(ad.getMediaContent());
                media.setVisibility(View.VISIBLE);
            } else media.setVisibility(View.GONE);
            setOptional(action, ad.getCallToAction());
            // Called after the asset views are filled, so the ad is attached to views that already
            // show its content.
            adView.setNativeAd(ad);
        }

        /**
         * Null or blank values hide the view, so missing ad assets leave no empty space.
         */
        private static void setOptional(TextView view, String value) {
            view.setText(value);
            view.setVisibility(value == null || value.isBlank() ? View.GONE : View.VISIBLE);
        }
    }
}
