// Stand-in for the host platform: an entity's name and the properties its rows hold.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.Set;

public class DynamicObjectType {
    private final String name;
    private final Set<String> properties;

    public DynamicObjectType(String name, Set<String> properties) {
        this.name = name;
        this.properties = properties;
    }

    public DynamicObjectType(String name) {
        this(name, Collections.emptySet());
    }

    public String getName() {
        return name;
    }

    public Set<String> getProperties() {
        return properties;
    }

    /**
     * Returns the name itself, or null, instead of a property object as the platform's type does.
     */
    public String getProperty(String property) {
        return properties.contains(property) ? property : null;
    }
}
