package com.dormelio.util.crypto;

import java.util.ArrayList;
import java.util.HashMap;

import java.lang.reflect.Constructor;

/**
 * A simple factory class that builds algorithms from the names of the algorithms.
 * A slightly more complex API allows passing initialiation arguments to some
 * algorithms.
 */
public class CryptoFactory
{

    private static String[] NO_ARGS = new String[0];

    private static HashMap blockSignerCache = new HashMap();
    private static HashMap cipherCache = new HashMap();
    private static HashMap hashCache = new HashMap();


    /**
     * Internal class to construct instances of classes.
     */
    private static class Builder
    {

        Class cls = null;
        Constructor constructor = null;
        Object[] args = null;

        /**
         * Construct a Builder for a named instance.
         *
         * @param api  the interface supported by the named class.
         * @param nm   the name (and initialization values) of the
         * instance to construct.
         *
         * @throws CryptoException if there was a problem loading or
         * constructing the named instance.
         */
        public Builder(Class api, String nm) throws CryptoException
        {
            String clsName = getName(nm);
            String[] clsArgs = getArgs(nm);

            Class c = null;
            try {
                c = Class.forName("com.dormelio.util.crypto." + clsName);
            } catch (Throwable t) {
                throw new CryptoException("Unable to find class for " + nm);
            }

            cls = c;

            if(!api.isAssignableFrom(c)) {
                throw new CryptoException(c.getName() + " is not a " +
                                          api.getName());
            }

            findConstructor(clsArgs);
        }

        /**
         * Construct a Builder for an instance.
         *
         * @param api  the interface supported by the named class.
         * @param c    the class of the instance to construct.
         * @param encoded  the args to pass to the class constructor.
         *          If the class does not expect any constructor args,
         *          a zero-length array must be passed.
         *
         * @throws CryptoException if there was a problem constructing
         * the named instance.
         */
        public Builder(Class api, Class c, String[] encoded)
            throws CryptoException
        {
            cls = c;

            if(!api.isAssignableFrom(c)) {
                throw new CryptoException(c.getName() + " is not a " +
                                          api.getName());
            }

            findConstructor(encoded);
        }

        /**
         * Construct a Builder for an instance of the class <code>c</code>
         * that supports the API <code>api</code>.  This constructor
         * expects the class uses no-arg constuctor for instantiation.
         *
         * @param api  the interface supported by the named class.
         * @param c    the class to construct.
         *
         * @throws CryptoException if the named class can not
         * be instantiated or doesn't support the interface.
         */
        public Builder(Class api, Class c)
            throws CryptoException
        {
            this(api, c, NO_ARGS);
        }

        /**
         * Construct a new instance with this builder.
         *
         * @return a new instance, or null if errors prevented instance
         * creation.
         */
        public Object newInstance() {
            try {
                if(constructor == null) {
                    return cls.newInstance();
                } else {
                    return constructor.newInstance(args);
                }
            } catch(Throwable t) {
            }
            return null;
        }

        /**
         * Get the name of the instance.
         *
         * @param nm  the name (potentially with constructor args).
         *
         * @return the name without the args.
         */
        private String getName(String nm) {
            int dashx = nm.indexOf('-');
            if(dashx < 0) {
                return nm;
            } else {
                return nm.substring(0, dashx);
            }
        }

        /**
         * Get an array with the constructor arguments.
         *
         * @param nm the full string with class name and constructor args.
         *
         * @return an array with the constructor args.  Zero-length
         * array is returned when there are no args.
         */
        private String[] getArgs(String nm) {
            int dashx = nm.indexOf('-');
            if(dashx < 0) {
                return NO_ARGS;
            }

            ArrayList arglist = new ArrayList();
            int prevx = dashx+1;
            while((dashx = nm.indexOf('-', prevx)) > 0) {
                arglist.add(nm.substring(prevx, dashx));
                prevx = dashx+1;
            }

            arglist.add(nm.substring(prevx));
            return (String[])arglist.toArray(NO_ARGS);
        }

        /**
         * Find the desired constructor.
         *
         * @param enc the encoded constructor arguments.
         *
         * @throws CryptoException if the requested constructor can not
         * be found.
         */
        private void findConstructor(String[] enc)
            throws CryptoException
        {
            Constructor[] c = cls.getConstructors();
            for(int i = 0; i < c.length; i++) {
                Class[] types = c[i].getParameterTypes();
                if(types.length == enc.length) {
                    /* The first constructor with a matching argument
                     * count is used.
                     */
                    constructor = c[i];
                    args = buildArgList(types, enc);
                    return;
                }
            }

            throw new CryptoException("Unable to find a suitable constructor.");
        }

        /**
         * Construct a list of constructor args.
         *
         * @param params the expected constructor parameters.
         * @param args the string version of the args.
         *
         * @return an object array that can be used to construct an instance
         * of the class.
         *
         * @throws CryptoException if there was a problem converting
         * the request constructor args to the class' constructor args.
         */
        private Object[] buildArgList(Class[] params, String[] args)
            throws CryptoException
        {
            Object[] arglist = new Object[params.length];
            for(int i = 0; i < params.length; i++) {
                arglist[i] = convertArg(params[i], args[i]);
            }
            return arglist;
        }

        /**
         * Convert one constructor arg to an object.
         *
         * @param c   the class of an object to construct.
         * @param v   the string version of the arg.
         *
         * @return an object of the requested type represented by
         * the string <code>v</code>.
         *
         * @throws CryptoException if the string could not be converted
         * into the requested object type.
         */
        private Object convertArg(Class c, String v)
            throws CryptoException
        {
            if(c.equals(String.class)) {
                return v;
            } else if(c.equals(Integer.TYPE)) {
                return new Integer(v);
            } else if(c.equals(Long.TYPE)) {
                return new Long(v);
            } else if(c.equals(Short.TYPE)) {
                return new Short(v);
            } else if(c.equals(Boolean.TYPE)) {
                return Boolean.valueOf(v);
            } else if(c.equals(Integer.class)) {
                return new Integer(v);
            } else if(c.equals(Long.class)) {
                return new Long(v);
            } else if(c.equals(Short.class)) {
                return new Short(v);
            } else if(c.equals(Boolean.class)) {
                return Boolean.valueOf(v);
            } else {
                throw new CryptoException("Unable to convert string to " +
                                          c.getName());
            }
        }
    }

    /**
     * Hide the constructor.
     */
    private CryptoFactory()
    {
    }

    /**
     * Get a block signer.
     *
     * @param nm the block signing algorithm pair.
     *
     * @return an instntiated block signer object built from the
     * passed name.
     *
     * @throws CryptoException if the given algorithm pair could not
     * be found or instantiated.
     */
    public static BlockSignerPair getBlockSignerPair(String nm)
        throws CryptoException
    {
        CachePair pair = (CachePair)blockSignerCache.get(nm);
        if(pair == null) {
            pair = new CachePair(secureHashClass == null ?
                                 (secureHashClass =
                                  classForName("com.dormelio.util.crypto.SecureHash")) :
                                 secureHashClass,
                                 blkCipherClass == null ?
                                 (blkCipherClass =
                                  classForName("com.dormelio.util.crypto.BlkCipher")) :
                                 blkCipherClass,
                                 nm);
            blockSignerCache.put(nm, pair);
        }

        BlockSignerPair bsp = new BlockSignerPair();
        bsp.hash = (SecureHash)pair.hashBuilder.newInstance();
        bsp.cipher = (BlkCipher)pair.cipherBuilder.newInstance();
        if(bsp.hash == null || bsp.cipher == null) {
            throw new CryptoException("Unable to instantiate " + nm);
        }
        return bsp;
    }

    /**
     * Get a block cipher.
     *
     * @param nm the block cipher.
     *
     * @return an instntiated block cipher built from the
     * passed name.
     *
     * @throws CryptoException if the given algorithm pair could not
     * be found or instantiated.
     */
    public static BlkCipher getCipher(String nm) throws CryptoException
    {
        Builder b = (Builder)cipherCache.get(nm);
        if(b == null) {
            b = new Builder(blkCipherClass == null ?
                            (blkCipherClass =
                             classForName("com.dormelio.util.crypto.BlkCipher")) :
                            blkCipherClass,
                            nm);
            cipherCache.put(nm, b);
        }

        BlkCipher bc = (BlkCipher)b.newInstance();
        if(bc == null) {
            throw new CryptoException("Unable to instantiate " + nm);
        }
        return bc;
    }

    /**
     * Get a secure hash algorithm.
     *
     * @param nm the secure hash.
     *
     * @return an instntiated secure hash built from the passed name.
     *
     * @throws CryptoException if the given algorithm pair could not
     * be found or instantiated.
     */
    public static SecureHash getHash(String nm) throws CryptoException
    {
        Builder b = (Builder)hashCache.get(nm);
        if(b == null) {
            b = new Builder(secureHashClass == null ?
                            (secureHashClass =
                             classForName("com.dormelio.util.crypto.SecureHash")) :
                            secureHashClass,
                            nm);
            hashCache.put(nm, b);
        }

        SecureHash sh = (SecureHash)b.newInstance();
        if(sh == null) {
            throw new CryptoException("Unable to instantiate " + nm);
        }
        return sh;
    }


    public static void main(String[] args)
    {
        String[] htest = {
            "MD4",
            "MD4-12",
            "MD5",
            "SHA256",
            "DES"
        };

        String[] ctest = {
            "DES",
            "ThreeDES",
            "AES",
            "AES-128",
            "AES-192",
            "AES-256",
            "AES-512"
        };

        String[] ptest = {
            "MD4.ThreeDES",
            "SHA256.AES-128",
            "MD5.TwoFish",
            "SHA256.AES-256.RSA",
            "RSA"
        };

        for(int i = 0; i < htest.length; i++) {
            hcheck(htest[i]);
        }

        for(int i = 0; i < ctest.length; i++) {
            ccheck(ctest[i]);
        }

        for(int i = 0; i < ptest.length; i++) {
            pcheck(ptest[i]);
        }
    }

    private static void hcheck(String nm)
    {
        SecureHash sh = null;
        try {
            sh = CryptoFactory.getHash(nm);
        } catch(CryptoException e) {
            // ignore, reported as not found below.
        }

        if(sh != null) {
            System.out.println(nm + ":\t" + sh.getName());
        } else {
            System.out.println(nm + ":\tNot found.");
        }
    }

    private static void ccheck(String nm)
    {
        BlkCipher bc = null;
        try {
            bc = CryptoFactory.getCipher(nm);
        } catch(CryptoException e) {
            // ignore, reported as not found below.
        }

        if(bc != null) {
            System.out.println(nm + ":\t" + bc.getName());
        } else {
            System.out.println(nm + ":\tNot found.");
        }
    }

    private static void pcheck(String nm)
    {
        BlockSignerPair pair = null;
        try {
            pair = CryptoFactory.getBlockSignerPair(nm);
        } catch(Throwable e) {
            // ignore, reported as not found below.
        }

        if(pair != null) {
            System.out.println(nm + ":\t" + pair.hash.getName() + "." + pair.cipher.getName());
        } else {
            System.out.println(nm + ":\tNot found.");
        }
    }

    /**
     * Class resolution for early JVMs.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch(final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class blkCipherClass;
    static Class secureHashClass;

    public static class BlockSignerPair
    {
        public BlkCipher cipher;
        public SecureHash hash;

        public BlockSignerPair()
        {
        }
    }

    public static class CachePair
    {

        Builder hashBuilder;
        Builder cipherBuilder;

        public CachePair(Class hashApi, Class cipherApi, String nm)
            throws CryptoException
        {
            String[] names = split(nm);
            hashBuilder = new Builder(hashApi, names[0]);
            cipherBuilder = new Builder(cipherApi, names[1]);
        }

        private String[] split(String nm)
            throws CryptoException
        {
            int idx = nm.indexOf('.');
            String[] names = new String[2];
            if(idx < 0) {
                throw new CryptoException("Invalid algorithm pair name " + nm);
            } else {
                return new String[] {nm.substring(0, idx), nm.substring(idx+1)};
            }
        }

    }
}
