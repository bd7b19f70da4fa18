/*
 * Keeps a fixed list of store categories, each an upper-case key with its subcategory names, and
 * converts between keys and readable labels for dropdown pickers. Insertion order is kept, so
 * values, labels and the category dropdown list the categories in the order they are added. label
 * turns a key into words, and valueForLabel maps a label back to its key. bindCategory and
 * bindSubcategory fill AutoCompleteTextView dropdowns from this data.
 */
package com.dordalio.roadsidestore;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.LinkedHashMap;
import java.util.Locale;

public final class StoreCategories {
    /**
     * Filled once by the static block below; subcategories returns the stored arrays themselves.
     */
    private static final LinkedHashMap<String, String[]> DATA = new LinkedHashMap<>();
    static {
        add("VEGETABLES", "Fresh vegetables", "Organic vegetables", "Leafy vegetables", "Wholesale vegetables");
        add("FRUITS", "Fresh fruits", "Dry fruits", "Fruit wholesale", "Fruit juice");
        add("CLOTHING", "Men's clothing", "Women's clothing", "Kids clothing", "Footwear", "Tailoring", "Uniforms");
        add("FOOD", "Bakery", "Sweets", "Snacks", "Street food", "Catering", "Cloud kitchen");
        add("GROCERIES", "General grocery", "Dairy", "Organic foods", "Spices", "Rice and grains");
        add("HOUSEHOLD", "Kitchenware", "Home appliances", "Cleaning supplies", "Home decor");
        add("IT_AND_COMPUTERS", "Computer sales", "Laptop sales", "Computer repair", "Software services", "Networking", "CCTV and security");
        add("MOBILE_AND_ELECTRONICS", "Mobile phones", "Mobile repair", "Accessories", "Consumer electronics", "Electrical shop");
        add("TECHNICIAN_AND_REPAIR", "Electrician", "Plumber", "Carpenter", "AC repair", "Appliance repair", "Welder", "Painter");
        add("AUTOMOTIVE_SERVICES", "Car mechanic", "Bike mechanic", "Auto-rickshaw mechanic", "Tyres and batteries", "Spare parts", "Car wash");
        add("SUPERMARKET", "Supermarket", "Hypermarket", "Department store", "Mini market");
        add("WHOLESALE", "Food wholesale", "Clothing wholesale", "Electronics wholesale", "General wholesale", "Industrial supplies");
        add("JEWELLERY", "Gold jewellery", "Silver jewellery", "Imitation jewellery", "Jewellery repair", "Gemstones");
        add("FURNITURE_AND_INTERIORS", "Home furniture", "Office furniture", "Interior design", "Mattress", "Modular kitchen");
        add("VEHICLE_SHOWROOM", "Bike showroom", "Car showroom", "Auto-rickshaw showroom", "Used vehicles", "Commercial vehicles", "Electric vehicles");
        add("HOTEL_AND_STAY", "Hotel", "Lodge", "Guest house", "Hostel", "Resort", "Service apartment");
        add("RESTAURANT_AND_CAFE", "Restaurant", "Cafe", "Fast food", "Family restaurant", "Bar and restaurant", "Dhaba");
        add("OFFICE_AND_BUSINESS", "Corporate office", "Consultancy", "Printing and stationery", "Courier", "Digital services", "Coworking space");
        add("HEALTH_AND_MEDICAL", "Hospital", "Clinic", "Pharmacy", "Diagnostic centre", "Dental clinic", "Optician", "Medical equipment");
        add("BEAUTY_AND_WELLNESS", "Salon", "Spa", "Beauty parlour", "Massage", "Cosmetics", "Yoga and wellness");
        add("EDUCATION_AND_TRAINING", "School", "College", "Tuition", "Computer training", "Skill training", "Coaching classes", "Library");
        add("CONSTRUCTION_AND_HARDWARE", "Hardware", "Building materials", "Cement and steel", "Tiles and sanitary", "Tools", "Contractor");
        add("AGRICULTURE", "Seeds and fertilizer", "Farm equipment", "Nursery", "Dairy farm", "Agricultural services");
        add("PETS_AND_ANIMALS", "Pet shop", "Veterinary clinic", "Pet grooming", "Animal feed");
        add("SPORTS_AND_FITNESS", "Gym", "Sports goods", "Fitness centre", "Sports academy", "Outdoor equipment");
        add("TRAVEL_AND_TRANSPORT", "Travel agency", "Taxi service", "Bus service", "Logistics", "Packers and movers", "Vehicle rental");
        add("EVENTS_AND_ENTERTAINMENT", "Event planner", "Photography", "DJ and sound", "Wedding services", "Cinema", "Gaming");
        add("FINANCE_AND_INSURANCE", "Banking services", "Insurance", "Accounting and tax", "Loans", "Investment services");
        add("REAL_ESTATE", "Property dealer", "Builder", "Property rental", "Commercial property", "Land and plots");
        add("SERVICES", "Cleaning", "Security", "Domestic help", "Repair services", "Professional services");
        add("OTHER", "Other store", "Other service");
    }
    private StoreCategories() {}
    /**
     * Adding a key that already exists replaces its subcategories and keeps the key's first
     * position in the order.
     */
    private static void add(String category, String... subcategories) { DATA.put(category, subcategories); }
    public static String[] values() { return DATA.keySet().toArray(new String[0]); }
    /**
     * Lower-cases the key and capitalises the first letter and each letter after a space:
     * "IT_AND_COMPUTERS" gives "It And Computers"; null gives "".
     */
    public static String label(String category) {
        if (category == null) return "";
        String v = category.replace('_', ' ').toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(); boolean cap = true;
        for (char c : v.toCharArray()) { out.append(cap ? Character.toUpperCase(c) : c); cap = c == ' '; }
        return out.toString();
    }
    /**
     * Uses the same order as values, so index i of the two arrays names the same category.
     */
    public static String[] labels() {
        String[] values = values(); String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = label(values[i]);
        return out;
    }
    /**
     * Compares labels without regard to case, so "health and medical" gives "HEALTH_AND_MEDICAL";
     * text matching no label is returned unchanged.
     */
    public static String valueForLabel(String label) {
        for (String v : DATA.keySet()) if (label(v).equalsIgnoreCase(label)) return v;
        return label;
    }
    /**
     * A category that is unknown or null gets the single choice "Other".
     */
    public static String[] subcategories(String category) {
        String[] values = DATA.get(category);
        return values == null ? new String[]{"Other"} : values;
    }
    public static boolean contains(String category) { return DATA.containsKey(category); }
    /**
     * Offers the readable labels, so the chosen text must go through valueForLabel to get a key.
     */
    public static void bindCategory(Context context, AutoCompleteTextView view) {
        view.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line,
                labels()));
    }
    /**
     * Offers the subcategories of the given key; a label instead of a key gets only "Other".
     */
    public static void bindSubcategory(Context context, AutoCompleteTextView view, String category) {
        view.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line,
                subcategories(category)));
    }
}
