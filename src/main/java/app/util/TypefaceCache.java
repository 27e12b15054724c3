/*
 * Loads fonts from the assets path fonts/<name> and keeps each successful Typeface in a static map
 * keyed by name, so later calls return the same object. All access, including the asset load
 * itself, is serialized on the map.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

import androidx.collection.SimpleArrayMap;

public abstract class TypefaceCache
{
    private static final SimpleArrayMap<String, Typeface> cache = new SimpleArrayMap<>();
	
    public static Typeface getTypeface(Context context, String name)
    {
        synchronized (cache)
        {
            if (cache.containsKey(name)) {
                return cache.get(name);
            }
            else
            {
                try
                {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", name));
                    cache.put(name, typeface);
                    return typeface;
                }
                catch (RuntimeException e){
                    return null;
                }
            }
        }
    }
}
