// Stand-in for com.google.android.gms.analytics.HitBuilders of Google Analytics v4 for Android
// (play-services-analytics, not served by any registry here): builders whose build() gives the hit's
// parameter map, made from what was set (Measurement Protocol names: &t, &ec, &pr1id, &pa ...).
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<>();
        private int products;

        public T set(String name, String value) {
            params.put(name, value);
            return self();
        }

        public T setAll(Map<String, String> params) {
            this.params.putAll(params);
            return self();
        }

        public T addProduct(Product product) {
            products++;
            params.putAll(product.build("&pr" + products));
            return self();
        }

        public T setProductAction(ProductAction action) {
            params.putAll(action.build());
            return self();
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
