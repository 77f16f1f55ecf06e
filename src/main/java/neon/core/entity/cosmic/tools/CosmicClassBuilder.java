/*
 * Emits one JVM class file with Apache BCEL from a CosmicClassDefinition. createCosmicClass sets
 * up the ClassGen, constant pool and instruction factory held in fields. createClassFile then adds
 * an int constructor, the four ACTION_METHODS, and a private field with getter and setter per
 * field definition. The class is dumped to a file under the storage path and its bytes are read
 * back. The helpers depend on those fields, so they only work after createCosmicClass has set
 * them. The generated class extends SUPER_CLASS_FULL_NAME, and its constructor, action methods and
 * setters call into it with invokespecial.
 */
package neon.core.entity.cosmic.tools;

import android.support.annotation.NonNull;

import zallatia.common.Date;
import zallatia.common.FieldType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

public class CosmicClassBuilder
{
    /**
     * Prefix, with its trailing dot, put before the definition's mapping to form the full class
     * name.
     */
    private static final String PACKAGE_NAME = "mobile.touch.domain.";
    private static final String SUPER_CLASS_FULL_NAME = "mobile.touch.domain.TouchCosmicEntityElement";
    /**
     * Each becomes a public no-arg method that declares Exception and only calls the superclass
     * method of the same name.
     */
    private static final String[] ACTION_METHODS = new String[] {"approve", "copy", "persist", "remove"};

    private static final String CLASS_EXTENSION = ".class";
    private static final String JAVA_EXTENSION = ".java";

    /**
     * Scratch buffer shared by all methods; each use resets its length first, and its result is
     * taken with toString before the next reset.
     */
    private final StringBuilder _stringBuilder = new StringBuilder(4096);
    private final CosmicClassDefinition _cosmicClassDefinition;
    private final String _dexInternalStoragePath;

    /**
     * Generation state, set by createCosmicClass and used by every create helper.
     */
    private ClassGen _cg;
    private ConstantPoolGen _cp;
    private InstructionFactory _factory;
    private String _fullClassName;

    public CosmicClassBuilder(@NonNull String dexInternalStoragePath, @NonNull CosmicClassDefinition cosmicClassDefinition)
    {
        _dexInternalStoragePath = dexInternalStoragePath;
        _cosmicClassDefinition = cosmicClassDefinition;
    }

    public CosmicClassContent createCosmicClass()
            throws Exception
    {
        // Example: mapping Order gives className Order, _fullClassName PACKAGE_NAME plus Order,
        // class file <storage>/Order.class and source attribute Order.java. insert changes the
        // buffer, but className was already copied out by toString.
        _stringBuilder.setLength(0);
        _stringBuilder.append(_cosmicClassDefinition.getClassMapping());

        String className = _stringBuilder.toString();

        _fullClassName = _stringBuilder.insert(0, PACKAGE_NAME).toString();
        _stringBuilder.setLength(0);

        String classFileName = _stringBuilder.append(_dexInternalStoragePath).append("/").append(className).append(CLASS_EXTENSION).toString();
        _stringBuilder.setLength(0);

        String javaFileName = _stringBuilder.append(className).append(JAVA_EXTENSION).toString();
        // A public class with ACC_SUPER set, which gives invokespecial its superclass semantics,
        // and no interfaces.
        _cg = new ClassGen(_fullClassName, SUPER_CLASS_FULL_NAME, javaFileName, Constants.ACC_PUBLIC | Constants.ACC_SUPER, new String[] {});
        _cp = _cg.getConstantPool();
        _factory = new InstructionFactory(_cg, _cp);

        // The stream is closed before the file is read back, so the bytes read are complete.
        OutputStream classFileStream = new FileOutputStream(classFileName);
        try
        {
            createClassFile(classFileStream);
        }
        finally
        {
            classFileStream.close();
        }
        File file = new File(classFileName);
        final byte[] bytes = getBytesFromFile(file);

        return new CosmicClassContent(_cosmicClassDefinition.getEntityTypeId(), _fullClassName, classFileName, bytes);
    }

    /**
     * Generates the equivalent of public void name() throws Exception { super.name(); }. Both
     * maxStack and maxLocals come out as 1.
     */
    private void createActionMethod(@NonNull String fullClassName, @NonNull String methodName)
    {
        InstructionList il = new InstructionList();
        MethodGen methodGen = new MethodGen(Constants.ACC_PUBLIC, Type.VOID, Type.NO_ARGS, new String[] {}, methodName, fullClassName, il, _cp);

        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(_factory.createInvoke(SUPER_CLASS_FULL_NAME, methodName, Type.VOID, Type.NO_ARGS, Constants.INVOKESPECIAL));
        il.append(InstructionFactory.createReturn(Type.VOID));

        methodGen.setMaxStack();
        methodGen.setMaxLocals();
        methodGen.addException(Exception.class.getName());
        _cg.addMethod(methodGen.getMethod());

        // getMethod has already produced the finished method, so the list can be disposed.
        il.dispose();
    }

    /**
     * Members are added in this order: the constructor, the action methods, then the fields in
     * definition order, each followed by its getter and setter.
     */
    private void createClassFile(@NonNull OutputStream out)
            throws IOException
    {
        createConstructor();

        for (int i = 0, actionMethodsCount = ACTION_METHODS.length; i < actionMethodsCount; i++)
        {
            createActionMethod(_fullClassName, ACTION_METHODS[i]);
        }

        List<CosmicFieldDefinition> fields = _cosmicClassDefinition.getFields();
        for (CosmicFieldDefinition cosmicFieldDefinition : fields)
        {
            createField(cosmicFieldDefinition.getMapping(), getFieldTypeClass(cosmicFieldDefinition.getType()));
        }

        _cg.getJavaClass().dump(out);
    }

    /**
     * Generates public Name(int type) { super(type); }, the constructor
     * CosmicEntityElementProvider looks up with getConstructor(int.class). Both maxStack and
     * maxLocals are 2.
     */
    private void createConstructor()
    {
        InstructionList il = new InstructionList();
        MethodGen method = new MethodGen(Constants.ACC_PUBLIC, Type.VOID, new Type[] {Type.INT}, new String[] {"type"}, "<init>", _fullClassName, il, _cp);

        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(InstructionFactory.createLoad(Type.INT, 1));
        il.append(_factory.createInvoke(SUPER_CLASS_FULL_NAME, "<init>", Type.VOID, new Type[] {Type.INT}, Constants.INVOKESPECIAL));
        il.append(InstructionFactory.createReturn(Type.VOID));

        method.setMaxStack();
        method.setMaxLocals();
        _cg.addMethod(method.getMethod());
        il.dispose();
    }

    /**
     * The field name is the mapping lowercased with an underscore prefix, while the accessors keep
     * the mapping's case. Mapping TotalAmount of type Decimal gives private BigDecimal
     * _totalamount, getTotalAmount and setTotalAmount(BigDecimal).
     */
    private void createField(@NonNull String fieldName, @NonNull Type filedType)
    {
        _stringBuilder.setLength(0);
        _stringBuilder.append("_").append(fieldName.toLowerCase());
        FieldGen fieldGen = new FieldGen(Constants.ACC_PRIVATE, filedType, _stringBuilder.toString(), _cp);

        _cg.addField(fieldGen.getField());

        createFieldGetter(fieldGen, fieldName);
        createFieldSetter(fieldGen, fieldName);
    }

    /**
     * Generates return this._field. The field type is always a reference type from
     * getFieldTypeClass, so createReturn yields an object return.
     */
    private void createFieldGetter(@NonNull FieldGen fieldGen, @NonNull String fieldName)
    {
        _stringBuilder.setLength(0);
        _stringBuilder.append("get").append(fieldName);

        InstructionList il = new InstructionList();
        MethodGen methodGen = new MethodGen(Constants.ACC_PUBLIC, fieldGen.getType(), Type.NO_ARGS, new String[] {}, _stringBuilder.toString(), _fullClassName, il, _cp);

        il.append(InstructionFactory.ALOAD_0);
        il.append(_factory.createGetField(_cg.getClassName(), fieldGen.getName(), fieldGen.getType()));
        il.append(InstructionFactory.createReturn(fieldGen.getType()));

        methodGen.setMaxStack();
        methodGen.setMaxLocals();
        _cg.addMethod(methodGen.getMethod());
        il.dispose();
    }

    /**
     * Generates the equivalent of this._field = value; super.onPropertyChange(mapping, value);
     * super.modified();. The property name passed is the mapping, not the lowercased field name.
     * The value can be passed as Object because every field type is a reference type.
     */
    private void createFieldSetter(@NonNull FieldGen fieldGen, @NonNull String fieldName)
    {
        _stringBuilder.setLength(0);
        _stringBuilder.append("set").append(fieldName);

        InstructionList il = new InstructionList();
        MethodGen methodGen = new MethodGen(Constants.ACC_PUBLIC, Type.VOID, new Type[] {fieldGen.getType()}, new String[] {fieldName}, _stringBuilder.toString(), _fullClassName, il, _cp);
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(InstructionFactory.createLoad(fieldGen.getType(), 1));
        il.append(_factory.createFieldAccess(_cg.getClassName(), fieldGen.getName(), Type.getType(fieldGen.getSignature()), Constants.PUTFIELD));
        il.append(InstructionFactory.ALOAD_0);
        il.append(new PUSH(_cp, fieldName));
        il.append(InstructionFactory.createLoad(fieldGen.getType(), 1));
        il.append(_factory.createInvoke(SUPER_CLASS_FULL_NAME, "onPropertyChange", Type.VOID, new Type[] {Type.STRING, Type.OBJECT}, Constants.INVOKESPECIAL));
        il.append(InstructionFactory.ALOAD_0);
        il.append(_factory.createInvoke(SUPER_CLASS_FULL_NAME, "modified", Type.VOID, new Type[] {}, Constants.INVOKESPECIAL));
        il.append(InstructionFactory.createReturn(Type.VOID));
        methodGen.setMaxStack();
        methodGen.setMaxLocals();
        _cg.addMethod(methodGen.getMethod());
        il.dispose();
    }

    /**
     * Reads the whole file into a new array, and the stream is closed in all cases.
     */
    private byte[] getBytesFromFile(File file)
            throws IOException
    {
        InputStream inputStream = new FileInputStream(file);
        try
        {
            long length = file.length();

            // An array index is an int, so files over Integer.MAX_VALUE bytes are rejected.
            if (length > Integer.MAX_VALUE)
            {
                _stringBuilder.setLength(0);
                throw new IOException(_stringBuilder.append("File is too large ").append(file.getName()).toString());
            }

            byte[] bytes = new byte[(int)length];
            int offset = 0;
            int numRead;

            // read may return fewer bytes than asked for; the loop stops when the array is full or
            // read returns -1 at end of file.
            while ((offset < bytes.length) && ((numRead = inputStream.read(bytes, offset, bytes.length - offset)) >= 0))
            {
                offset += numRead;
            }

            // An early end of file leaves the array short and is reported as an error.
            if (offset < bytes.length)
            {
                throw new IOException(_stringBuilder.append("Could not completely read file ").append(file.getName()).toString());
            }

            return bytes;
        }
        finally
        {
            inputStream.close();
        }
    }

    /**
     * Maps a field type to the object type used for the field: Int to Integer, Decimal to
     * BigDecimal, Datetime to the imported Date class, Bool to Boolean, and any other value to
     * String. A null fieldType throws NullPointerException at the switch.
     */
    private Type getFieldTypeClass(@NonNull FieldType fieldType)
    {
        Type type;

        switch (fieldType)
        {
            case Int:
                type = Type.getType(Integer.class);
                break;
            case Decimal:
                type = Type.getType(BigDecimal.class);
                break;
            case Datetime:
                type = Type.getType(Date.class);
                break;
            case Bool:
                type = Type.getType(Boolean.class);
                break;
            default:
                type = Type.getType(String.class);
                break;
        }

        return type;
    }
}
