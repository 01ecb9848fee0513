/*
 * Holds process-wide texts in a static EnumMap keyed by LangMapping; setLangStr overwrites any
 * earlier text for that mapping, and a null mapping throws.
 */
package tw.talrator.ipmap;

import android.app.Application;

import java.util.EnumMap;
import java.util.Map;

import tw.talrator.ipmap.domain.LangMapping;

public class MainApplication extends Application {
    /**
     * The texts that Corona's "language" event gives, one for each mapping.
     */
    static final Map<LangMapping, String> langStrMap = new EnumMap<>(LangMapping.class);

    public static void setLangStr(LangMapping mapping, String text) {
        langStrMap.put(mapping, text);
    }
}
