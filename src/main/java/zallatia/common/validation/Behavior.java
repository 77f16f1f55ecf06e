package zallatia.common.validation;

import java.util.Iterator;
import java.util.List;

/**
 * One behavior of a bound property. Its type decides which value is read: ReadOnly, Required and
 * Visible use the boolean value, and TextColor uses the object value as an Integer.
 */
public class Behavior {
        private BehaviorType _behaviorType;
        private boolean _value;
        // Obiekt określający zachowanie kontroli
        private Object _objectValue;

        public Behavior() {
        }

        public Behavior(BehaviorType type) {
            _behaviorType = type;
        }

        public Behavior(BehaviorType type, boolean value) {
            _behaviorType = type;
            _value = value;
        }

        public Behavior(BehaviorType type, Object objectValue) {
            _behaviorType = type;
            _objectValue = objectValue;
        }

        public BehaviorType getBehaviorType() {
            return _behaviorType;
        }

        public void setBehaviorType(BehaviorType behaviorType) {
            _behaviorType = behaviorType;
        }

        public Object getObjectValue() {
            return _objectValue;
        }

        public void setObjectValue(Object objectValue) {
            _objectValue = objectValue;
        }

        public boolean isValue() {
            return _value;
        }

        public void setValue(boolean value) {
            _value = value;
        }

        @Override
        public String toString() {
            // Throws NullPointerException when no behavior type is set, for example after the
            // no-argument constructor.
            return "" + "[" + _behaviorType.toString() + "] V:" + _value +
                    " OV: " + _objectValue;
        }

        /**
         * Medota ktora pobiera wartosc zachowania na podstawie listy zachowan<br>
         * Gdy wartosc nie zostanie znaleziona, to zwraca wartosc domyslna z parametru ResultIfNotFound
         * @param type <b>BehaviorType</b>
         * @param collection <b>List</b> Behavior
         * @param resultIfNotFound <b>boolean</b> wartość domyślna, gdy nie zostanie
         *                         znaleziona wartość dla podanego zachowania
         * @return <b>boolean</b> wartość dla zachowania zgodna z podanym parametrem
         */
        public static boolean getBehaviorValue(BehaviorType type, List<Behavior> collection, boolean resultIfNotFound) {
            // Boxed so that the loop stops at the first entry of the given type. Later duplicates
            // of that type are ignored. A null collection throws.
            Boolean result = null;
            for(Iterator<Behavior> iterator = collection.iterator(); iterator.hasNext() && result==null;) {
                Behavior item = iterator.next();
                if(item.getBehaviorType() == type ) {
                    result = item.isValue();
                }
            }
            // Reached when the list is empty or has no entry of this type.
            if(result==null) {
                result = resultIfNotFound;
            }
            return result;
        }
}
