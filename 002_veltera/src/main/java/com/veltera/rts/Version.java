/*
 * Reports the runtime's version numbers and checks compiled objects against them. main prints
 * configured version properties, falling back to built-in values, then loads each named class,
 * instantiates it, and prints its version and requirement if it is a VelteraClass. checkVersion
 * throws a runtime error when an object is too old or needs a newer build.
 */
package com.veltera.rts;

public class
Version
    implements RuntimeErrorsNumbers
{

    public static void
    main(String[] argv)
    {
    	System.out.println(Config.getProperty(".runtime.version", getVersion())); 
    	System.out.println("DB "+Config.getProperty(".file.index.version", "version unknown")); 
    	System.out.println("C/S Version "+Config.getProperty(".runtime.cs.version","c/s version unknown")+", F/S Version "
    			+Config.getProperty(".runtime.fs.version", "f/s version unknown")
    			+", UID Version " + Version.getUIDVersion());
    	if (argv.length > 0){
    		for (int i = 0; i < argv.length; i++){
    			try{
			    	// A trailing .class is removed so that "Foo.class" loads as class Foo.
			    	if(argv[i].endsWith(".class")){
			    		argv[i] = argv[i].substring(0, argv[i].length() - 6);
			    	}
    				Class clazz = Class.forName(argv[i]);
    				// Needs an accessible no-argument constructor; the three caught failures are
    				// printed and the loop moves on to the next name.
    				Object obj = clazz.newInstance();
    				if (obj instanceof VelteraClass){
    					VelteraClass ic = (VelteraClass) obj;
    					System.out.println(argv[i]+" version#"+ic.velteraVersion()+" require#"+ic.velteraRequired());
    				}else {
    					System.out.println(argv[i]+" not Veltera object");
    				}
    			}catch (ClassNotFoundException ex){
    				System.out.println(ex);
    			}catch (InstantiationException ex){
    				System.out.println(ex);
    			}catch (IllegalAccessException ex){
    				System.out.println(ex);
    			}
    		}
    		// Exits only when class names were given.
    		System.exit(0);
    	}
    }
    public static String
    getVersion()
    {
		return RuntimeProperties.getFullVersionNumber();
    }

    public static final int major = RuntimeProperties.getVersionNumber();
    public static final int minor = RuntimeProperties.getReleaseNumber();
    public static final int spack = RuntimeProperties.getSpNumber();
	static final int build = RuntimeProperties.getBuildMainNumber();

    public static final String csVersion = "93";
    
    public static String
    getCsVersion(){
    	return csVersion;
    }
    
    public static long
    getUIDVersion()
    {
		try {
			// Reads the static field reflectively; any failure, such as the class being absent,
			// yields 0.
			return Class.forName("com.veltera.debugger.DebuggerConstants").getField("DEBUGGER_SERIAL_VERSION_UID").getLong(null);
		} catch (Exception ex) {
			return 0;
		}
    }
    
    public static void
    checkVersion(VelteraClass ic)
    {
		// Rejects objects whose version is below 261 or that require a later build than this
		// runtime's.
		if (ic.velteraVersion() < 261 || ic.velteraRequired() > build) {
		    throw new VelteraRuntimeException(13, "rts="+RuntimeProperties.getFullVersionNumber()+",obj="+ic.velteraVersion());
		}
    }
}
