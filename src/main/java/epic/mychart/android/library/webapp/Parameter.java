package epic.mychart.android.library.webapp;

import android.net.Uri;

/**
 * A name/value parameter of a MyChart web page or deep link whose value can be replaced; it is a
 * core {@link com.brivitra.patientengagement.core.mychartweb.Parameter}, so it can be passed to web
 * arguments as is.
 */
public class Parameter extends com.brivitra.patientengagement.core.mychartweb.Parameter {

    public Parameter(final String name, final String value) {
        super(name, value);
    }

    public void setValue(String value) {
        _value = value;
    }

    public void setName(String name) {
        _name = name;
    }

    /** The name percent-encoded, as a query string carries it. */
    public String getEncodedName() {
        return Uri.encode(_name);
    }
}
