package com.valdetec.framework.guice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valdetec.framework.NullPlugin;
import com.valdetec.framework.Plugin;
import com.valdetec.util.Factory;

import java.util.List;

import org.junit.Test;

/**
 * Without init the registry has no injector, so createAll returns the plugins as created.
 */
public class GuicePluginRegistryTest {

    private static Factory<Plugin> returning(final Plugin plugin) {
        return new Factory<Plugin>() {
            @Override
            public Plugin create() {
                return plugin;
            }
        };
    }

    @Test
    public void createsPerScopeInOrder() {
        GuicePluginRegistry registry = new GuicePluginRegistry();
        Plugin app1 = new NullPlugin(), app2 = new NullPlugin(), carbon = new NullPlugin();
        registry.register("/app/carbon", returning(carbon));
        registry.register("/app", returning(app1));
        registry.register("/app", new Factory<Plugin>() {
            @Override
            public Plugin create() throws Exception {
                throw new Exception("broken factory");
            }
        });
        registry.register("/app", returning(app2));
        registry.register("/other", NullPlugin.class);

        // Scopes run from short to long; within a scope factories run in registration order, and a
        // failing factory is skipped.
        List<Plugin> plugins = registry.createAll("/app/carbon/sync");
        assertEquals(3, plugins.size());
        assertSame(app1, plugins.get(0));
        assertSame(app2, plugins.get(1));
        assertSame(carbon, plugins.get(2));

        // A class registration creates a new instance each time.
        List<Plugin> others = registry.createAll("/other");
        assertEquals(1, others.size());
        assertTrue(others.get(0) instanceof NullPlugin);
        assertTrue(others.get(0) != registry.createAll("/other").get(0));

        assertNull(registry.createAll("/none"));
    }
}
