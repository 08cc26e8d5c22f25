package hoko.io.hokoconnectkit.model;

import org.json.JSONObject;

/**
 * This interface declares one single method to represent an object as a JSON. Implementing it gives
 * other classes the means to convert their instances into a JSON representation.
 */
public interface JSONConvertible {
    /**
     * A representation of this object as a JSONObject.
     *
     * @return a JSONObject representing the properties of this object.
     */
    JSONObject asJSON();
}
