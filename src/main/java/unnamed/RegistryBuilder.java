/*
 * Collects factories in seven maps and then turns them into a lookup object. These cover key
 * creators, primitive constructors and wrappers, and the serializers and parsers for keys and
 * parameters. Each register method rejects a key already present in its map. Callers chain the
 * register calls and then call build. The serializer and parser maps are grouped into a
 * SerializationTables, which is passed with the other three maps to a new RegistryImpl.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class RegistryBuilder
{
    public final Map keyCreators;
    public final Map primitiveConstructors;
    public final Map primitiveWrappers;
    public final Map keySerializers;
    public final Map parametersSerializers;
    public final Map keyParsers;
    public final Map parametersParsers;
    
    public RegistryBuilder() {
        this.keyCreators = new HashMap();
        this.primitiveConstructors = new HashMap();
        this.primitiveWrappers = new HashMap();
        this.keySerializers = new HashMap();
        this.parametersSerializers = new HashMap();
        this.keyParsers = new HashMap();
        this.parametersParsers = new HashMap();
    }
    
    /**
     * Passes the builder's own map instances, so calling build again after further registrations
     * creates a registry from the same maps.
     */
    public final PrimitiveLookup build() {
        final SerializationTables tables = new SerializationTables(this.keySerializers, this.parametersSerializers, this.keyParsers, this.parametersParsers);
        return new RegistryImpl(this.keyCreators, this.primitiveConstructors, this.primitiveWrappers, tables);
    }
    
    /**
     * Entries are keyed by class. On a duplicate it calls ClassErrors.alreadyAdded and returns
     * null instead of this builder, so a chained call would get null back if that helper returned.
     */
    public final RegistryBuilder registerKeyCreator(final Class clazz, final KeyCreatorFn creator) {
        final Map keyCreators = this.keyCreators;
        if (keyCreators.containsKey(clazz)) {
            ClassErrors.alreadyAdded(clazz, "KeyCreator for ");
            return null;
        }
        keyCreators.put(clazz, creator);
        return this;
    }
    
    /**
     * Key parsers are keyed by a string rather than a class. On a duplicate string it reports
     * through ArgumentErrors.fail and returns null.
     */
    public final RegistryBuilder registerKeyParser(final String s, final KeyParserFn parser) {
        final Map keyParsers = this.keyParsers;
        if (keyParsers.containsKey(s)) {
            ArgumentErrors.fail("KeyParser for ", s, " already added.");
            return null;
        }
        keyParsers.put(s, parser);
        return this;
    }
    
    /**
     * Same duplicate rule as registerKeyCreator, applied to the key serializer map.
     */
    public final RegistryBuilder registerKeySerializer(final Class clazz, final KeySerializerFn serializer) {
        final Map keySerializers = this.keySerializers;
        if (keySerializers.containsKey(clazz)) {
            ClassErrors.alreadyAdded(clazz, "KeySerializer for ");
            return null;
        }
        keySerializers.put(clazz, serializer);
        return this;
    }
    
    /**
     * Same duplicate rule as registerKeyParser, applied to the parameters parser map, which is
     * also keyed by string.
     */
    public final RegistryBuilder registerParametersParser(final String s, final ParametersParserFn parser) {
        final Map parametersParsers = this.parametersParsers;
        if (parametersParsers.containsKey(s)) {
            ArgumentErrors.fail("ParametersParser for ", s, " already added.");
            return null;
        }
        parametersParsers.put(s, parser);
        return this;
    }
    
    /**
     * Same duplicate rule as registerKeyCreator, applied to the parameters serializer map.
     */
    public final RegistryBuilder registerParametersSerializer(final Class clazz, final ParametersSerializerFn serializer) {
        final Map parametersSerializers = this.parametersSerializers;
        if (parametersSerializers.containsKey(clazz)) {
            ClassErrors.alreadyAdded(clazz, "ParametersSerializer for ");
            return null;
        }
        parametersSerializers.put(clazz, serializer);
        return this;
    }
    
    /**
     * The key combines both classes. For example, key class A with primitive P1 and A with P2 are
     * two distinct entries, while a second A with P1 throws IllegalArgumentException directly.
     */
    public final RegistryBuilder registerPrimitiveConstructor(final ConstructorFn constructor, final Class clazz, final Class clazz2) {
        final ConstructorIndex index = new ConstructorIndex(clazz, clazz2, null);
        final Map primitiveConstructors = this.primitiveConstructors;
        if (primitiveConstructors.containsKey(index)) {
            throw new IllegalArgumentException("PrimitiveConstructor for " + clazz.toString() + " and primitive " + clazz2.toString() + " already added.");
        }
        primitiveConstructors.put(index, new ConstructorEntry(clazz, clazz2, constructor));
        return this;
    }
    
    /**
     * Unlike constructors, wrappers are keyed by the first class alone. For example, registering
     * first class W with primitive P1 and then W with P2 counts as a duplicate. The second class
     * is stored inside the WrapperEntry.
     */
    public final RegistryBuilder registerPrimitiveWrapper(final Class clazz, final Class clazz2, final WrapperFn wrapperFn) {
        final Map primitiveWrappers = this.primitiveWrappers;
        if (primitiveWrappers.containsKey(clazz)) {
            ClassErrors.alreadyAdded(clazz, "PrimitiveWrapper for ");
            return null;
        }
        primitiveWrappers.put(clazz, new WrapperEntry(clazz2, wrapperFn, null));
        return this;
    }
}
