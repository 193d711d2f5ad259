package com.dordavan.esti;

import java.util.ArrayList;
import java.util.HashMap;

//=============================================================================

/**
 * Registry configuration object.
 */
public class ESTIRegistryConfig
{
      //---------//
     //-- API --//
    //---------//

    /**
     * Constructs an empty configuration.
     */
    public ESTIRegistryConfig()
    {
    }

    /**
     * Adds the specified component.
     *
     * @throws ESTIServerException Missing or duplicate component name
     */
    public void addComponent(ESTIComponentConfig component)
        throws ESTIServerException
    {
        String component_name = component.getClassName();
        // The class name is the unique key; a null or empty name is rejected before either
        // collection changes.
        if ((component_name == null) || (component_name.length() == 0)) {
            throw new ESTIServerException("Missing BLC class name");
        }
        // The map check comes before either collection changes, so a duplicate enters neither.
        if (m_registry.containsKey(component_name)) {
            throw new ESTIServerException("Duplicate BLC class name: " +
                                         component_name);
        }
        m_registry.put(component_name, component);
        //-- precedence order
        m_components.add(component);
    }

    /**
     * Adds the specified components.
     *
     * @throws ESTIServerException Missing or duplicate component name
     */
    public void addComponents(ESTIComponentConfig[] components)
        throws ESTIServerException
    {
        // Array order becomes precedence order; a failure stops the loop and leaves earlier
        // entries registered.
        for (int i = 0, size = components.length; i < size; i++) {
            addComponent(components[i]);
        }
    }

    /**
     * Returns all registered component configurations.
     */
    public ESTIComponentConfig[] getComponents()
    {
        // Returns a new array, so callers cannot reorder the internal list.
        return m_components.toArray(
                    new ESTIComponentConfig[m_components.size()]);
    }
    
    /**
     * Clears all registered component configurations.
     */
    public void clearComponents()
    {
        // Both collections are cleared together to keep the name map and the precedence list in
        // step.
        m_registry.clear();
        m_components.clear();
    }

      //----------------//
     //-- Attributes --//
    //----------------//

    /** All registered components */
    private HashMap<String, ESTIComponentConfig> m_registry = new HashMap<String, ESTIComponentConfig>();

    /** Component list in precedence order */
    private ArrayList<ESTIComponentConfig> m_components = new ArrayList<ESTIComponentConfig>();
}

//=============================================================================
