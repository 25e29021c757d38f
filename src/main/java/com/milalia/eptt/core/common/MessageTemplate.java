/*
 * Describes a message template: an id, a name, template text and an array of typed variables, each
 * of which can check its own value and render it as text. Variable is the abstract base, and each
 * of the six final subclasses sets the protected type code to one of the TYPE_ constants in its
 * constructor. Each subclass implements validate, toString and clone for its kind of value.
 * MessageTemplate.clone copies every variable through that variable's own clone, so each subclass
 * decides which of its fields reach the copy.
 */
package com.milalia.eptt.core.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageTemplate {

    public int                  id;
    public String               name;
    public String               template;
    public Variable[]           variables;

    /**
     * Returns a new template with the same id and fresh String copies of name and template text. A
     * null variables array stays null; otherwise a new array of the same length is filled with
     * each element's own clone.
     */
    public MessageTemplate clone() {
        MessageTemplate tc = new MessageTemplate();
        tc.id = this.id;
        tc.name = this.name == null ? null : new String(this.name);
        tc.template = this.template == null ? null : new String(this.template);
        if (this.variables == null) {
            tc.variables = null;
        } else {
            int size = this.variables.length;
            tc.variables = new Variable[size];
            for (int i = 0; i < size; ++i) {
                tc.variables[i] = this.variables[i].clone();
            }
        }
        return tc;
    }



    /**
     * Base for template variables. The protected type field holds one of the TYPE_ codes below,
     * set by each subclass constructor and copied by each clone, so a caller can branch on the
     * kind of variable without instanceof.
     */
    public static abstract class Variable {

        public static final int TYPE_STRING = 0;
        public static final int TYPE_INT = 1;
        public static final int TYPE_DECIMAL = 2;
        public static final int TYPE_ENUM = 3;
        public static final int TYPE_DATE = 4;
        public static final int TYPE_TIME = 5;

        public String          name;
        public String          hint;
        protected int               type;

        public abstract String toString();
        public abstract boolean validate();
        public abstract Variable clone();
    }

    public static final class StringVariable extends Variable {
        public StringVariable() {
            type = Variable.TYPE_STRING;
        }

        /**
         * Inclusive bounds on the length of value in chars, not on its content.
         */
        public int    min;
        public int    max;
        public String value;

        @Override
        public boolean validate() {
            int len = value.length();
            return len >= min && len <= max;
        }
        @Override
        public String toString() {
            return value;
        }
        @Override
        public Variable clone() {
            // Copies type, name, hint and the length bounds into a new StringVariable; name and
            // hint become new String objects when not null.
            StringVariable v = new StringVariable();
            v.type = type;
            v.name = this.name == null ? null : new String(this.name);
            v.hint = this.hint == null ? null : new String(this.hint);
            v.min = this.min;
            v.max = this.max;
            return v;
        }
    }

    public static final class IntegerVariable extends Variable {
        public IntegerVariable() {
            type = Variable.TYPE_INT;
        }

        public int min;
        public int max;
        public int value;

        @Override
        public boolean validate() {
            // Inclusive range check: with min 0 and max 10, both 0 and 10 pass and 11 fails.
            return value >= min && value <= max;
        }
        @Override
        public String toString() {
            return Integer.toString(value);
        }

        @Override
        public Variable clone() {
            IntegerVariable v = new IntegerVariable();
            v.type = type;
            v.name = this.name == null ? null : new String(this.name);
            v.hint = this.hint == null ? null : new String(this.hint);
            v.min = this.min;
            v.max = this.max;
            return v;
        }
    }

    public static final class DecimalVariable extends Variable {
        public DecimalVariable() {
            type = Variable.TYPE_DECIMAL;
        }

        public float min;
        public float max;
        public float value;
        public int   decimals;

        @Override
        public boolean validate() {
            return value >= min && value <= max;
        }
        @Override
        public String toString() {
            // Builds a pattern such as "%.2f" from decimals, so value 3.14159 with decimals 2
            // renders as "3.14"; String.format uses the default locale, which decides the decimal
            // separator.
            return String.format("%." + decimals + "f", value);
        }

        @Override
        public Variable clone() {
            DecimalVariable v = new DecimalVariable();
            v.type = type;
            v.name = this.name == null ? null : new String(this.name);
            v.hint = this.hint  == null ? null : new String(this.hint);
            v.min = this.min;
            v.max = this.max;
            v.decimals = this.decimals;
            return v;
        }
    }

    public static final class EnumerationVariable extends Variable {
        public EnumerationVariable() {
            type = Variable.TYPE_ENUM;
        }

        public String   value;
        public String[] values;

        @Override
        public boolean validate() {
            // Passes only when value equals one of the non-null entries, compared with
            // String.equals and so case-sensitive; a null value never matches, since equals(null)
            // is false.
            for (int i = 0; i < values.length; ++i) {
                if (values[i] != null && values[i].equals(value)) {
                    return true;
                }
            }
            return false;
        }
        @Override
        public String toString() {
            return value;
        }

        @Override
        public Variable clone() {
            // Copies type, name, hint and the list of allowed values into a new
            // EnumerationVariable; a null list stays null.
            EnumerationVariable v = new EnumerationVariable();
            v.type = type;
            v.name = this.name == null ? null : new String(this.name);
            v.hint = this.hint == null ? null : new String(this.hint);
            if (this.values == null) {
                v.values = null;
            } else {
                int size = this.values.length;
                v.values = new String[size];
                // Every non-null entry becomes a new String, so the copy shares no strings with the
                // source. Null entries stay null.
                for (int i = 0; i < size; ++i) {
                    v.values[i] = this.values[i] == null ? null : new String(this.values[i]);
                }
            }
            return v;
        }
    }

    public static final class DateVariable extends Variable {
        public DateVariable() {
            type = Variable.TYPE_DATE;
        }

        public String format;
        public Date   date;

        @Override
        public boolean validate() {
            // Any date is accepted; there is no range to check.
            return true;
        }
        @Override
        public String toString() {
            // The pattern is parsed again on every call. Any exception while building the
            // formatter or formatting the date, such as one from a malformed pattern, is turned
            // into the text ERROR instead of propagating.
            try {
                return new SimpleDateFormat(format).format(date);
            }
            catch (Exception e) {
                return "ERROR";
            }
        }

        @Override
        public Variable clone() {
            DateVariable v = new DateVariable();
            v.type = type;
            v.name = this.name == null ? null : new String(this.name);
            v.hint = this.hint == null ? null : new String(this.hint);
            v.format = this.format == null ? null : new String(this.format);
            // Date is mutable, so the copy gets its own Date through Date.clone rather than
            // sharing the instance.
            v.date = this.date  == null ? null : (Date)this.date.clone();
            return v;
        }
    }

    /**
     * Same fields and behaviour as DateVariable under the TYPE_TIME code; the format pattern
     * decides which parts of the date are rendered.
     */
    public static final class TimeVariable extends Variable {
        public TimeVariable() {
            type = Variable.TYPE_TIME;
        }

        public String format;
        public Date   date;

        @Override
        public boolean validate() {
            return true;
        }
        @Override
        public String toString() {
            // As in DateVariable, a failure to build or apply the formatter yields ERROR.
            try {
                return new SimpleDateFormat(format).format(date);
            }
            catch (Exception e) {
                return "ERROR";
            }
        }

        @Override
        public Variable clone() {
            TimeVariable v = new TimeVariable();
            v.type = type;
            v.name = this.name == null ? null : new String(this.name);
            v.hint = this.hint == null ? null : new String(this.hint);
            v.format = this.format  == null ? null : new String(this.format);
            v.date = this.date  == null ? null : (Date)this.date.clone();
            return v;
        }
    }
}
