package epic.mychart.android.library.webapp;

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
}
