package com.dormelio.stubs.server;

import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.JinxProtocolProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The shared properties of a session held by the stand-in session server: their definitions
 * (id, name, scope, default value) and the values set for them, per scope and owner. It reads
 * and writes the DEFINE_PROPERTIES and SET_PROPERTIES payloads of the control protocol in the
 * layout the client's Connection decodes, with ControlProtocol's value coding.
 */
class SharedProperties
{
	/** A property definition. */
	static class Definition
	{
		short id;
		String name;
		byte scope;
		Serializable value;
	}

	/** A value set for a property: scope, owner (client address or group id), id and value. */
	static class Value
	{
		byte scope;
		short owner;
		short id;
		Serializable value;
	}

	/** The definitions by name, in the order declared. */
	private final LinkedHashMap byName = new LinkedHashMap();

	/** The values set, by scope, owner and id, in the order first set. */
	private final LinkedHashMap values = new LinkedHashMap();

	/**
	 * Declares a property of a protocol, unless one of that name is declared already.
	 *
	 * @param p the property
	 */
	void declare(JinxProtocolProp p)
	{
		if (byName.containsKey(p.getName())) {
			return;
		}
		Definition d = new Definition();
		d.id = (short) (byName.size() + 1);
		d.name = p.getName();
		d.scope = p.getScope();
		d.value = p.getDefaultValue();
		byName.put(d.name, d);
	}

	/**
	 * Returns the definition of a property, or null.
	 *
	 * @param name the property name
	 */
	Definition get(String name)
	{
		return (Definition) byName.get(name);
	}

	/**
	 * Returns whether a property of the given id and scope is defined.
	 */
	private boolean isDefined(short id, byte scope)
	{
		for (Iterator i = byName.values().iterator(); i.hasNext();) {
			Definition d = (Definition) i.next();

			if (d.id == id) {
				return d.scope == scope;
			}
		}
		return false;
	}

	/**
	 * Returns the value set for a property, or its default value.
	 *
	 * @param name  the property name
	 * @param owner the client address or group id; ignored for the global scope
	 */
	Serializable getValue(String name, short owner)
	{
		Definition d = get(name);
		short o = (d.scope == ControlProtocol.GLOBAL_SCOPE) ? JinxAddress.NULL_ADDRESS : owner;
		Value v = (Value) values.get(key(d.scope, o, d.id));

		return (v != null) ? v.value : d.value;
	}

	/**
	 * Sets the value of a property and returns the entry set.
	 *
	 * @param name  the property name
	 * @param owner the client address or group id; ignored for the global scope
	 * @param value the value
	 */
	Value setValue(String name, short owner, Serializable value)
	{
		Definition d = get(name);

		return put(d.scope, owner, d.id, value);
	}

	/**
	 * Stores a value.
	 */
	private Value put(byte scope, short owner, short id, Serializable value)
	{
		Value v = new Value();
		v.scope = scope;
		v.owner = (scope == ControlProtocol.GLOBAL_SCOPE) ? JinxAddress.NULL_ADDRESS : owner;
		v.id = id;
		v.value = value;
		values.put(key(scope, v.owner, id), v);
		return v;
	}

	/**
	 * Drops the values held for a client or a group that is gone.
	 *
	 * @param scope the client or group scope
	 * @param owner the client address or group id
	 */
	void drop(byte scope, short owner)
	{
		for (Iterator i = values.values().iterator(); i.hasNext();) {
			Value v = (Value) i.next();

			if (v.scope == scope && v.owner == owner) {
				i.remove();
			}
		}
	}

	/**
	 * Reads a SET_PROPERTIES payload and stores each value of a defined property.
	 *
	 * @param payload the payload
	 * @return the entries stored
	 */
	List apply(byte[] payload) throws Exception
	{
		List set = new ArrayList();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(payload));
		in.setObjectInputFilter(ControlProtocol.PROPERTY_FILTER);

		for (short id = in.readShort(); id > 0; id = in.readShort()) {
			byte scope = in.readByte();
			short owner = (scope == ControlProtocol.GLOBAL_SCOPE) ? JinxAddress.NULL_ADDRESS : in.readShort();
			Serializable value = ControlProtocol.decodePropertyValue(in);

			if (isDefined(id, scope)) {
				set.add(put(scope, owner, id, value));
			}
		}
		return set;
	}

	/**
	 * Writes the DEFINE_PROPERTIES payload of every definition.
	 */
	byte[] encodeDefinitions() throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(buf);

		for (Iterator i = byName.values().iterator(); i.hasNext();) {
			Definition d = (Definition) i.next();

			out.writeShort(d.id);
			out.writeUTF(d.name);
			out.writeByte(d.scope);
			ControlProtocol.encodePropertyValue(out, d.value);
		}
		out.writeShort(-1);
		out.close();
		return buf.toByteArray();
	}

	/**
	 * Writes the SET_PROPERTIES payload of every value set.
	 */
	byte[] encodeValues() throws IOException
	{
		return encode(values.values());
	}

	/**
	 * Returns whether any value is set.
	 */
	boolean hasValues()
	{
		return !values.isEmpty();
	}

	/**
	 * Writes the SET_PROPERTIES payload of the given entries.
	 *
	 * @param entries the {@link Value}s
	 */
	static byte[] encode(Collection entries) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(buf);

		for (Iterator i = entries.iterator(); i.hasNext();) {
			Value v = (Value) i.next();

			out.writeShort(v.id);
			out.writeByte(v.scope);
			if (v.scope != ControlProtocol.GLOBAL_SCOPE) {
				out.writeShort(v.owner);
			}
			ControlProtocol.encodePropertyValue(out, v.value);
		}
		out.writeShort(-1);
		out.close();
		return buf.toByteArray();
	}

	/**
	 * Returns the key of a value.
	 */
	private static Long key(byte scope, short owner, short id)
	{
		return Long.valueOf(((long) scope << 32) | ((long) (owner & 0xFFFF) << 16) | (id & 0xFFFF));
	}
}
