/*
 * Loads the JNI runtime library, and after a successful load does nothing more. The directory
 * comes from the com.obrovan.natives.libpath property if it is set. Otherwise it is the location
 * this code was loaded from, with percent escapes decoded and a jar file name removed. The file
 * name comes from the argument, then the com.obrovan.natives.lib property, then the default
 * cnatives. A separate static flag records whether OLE activation was requested.
 */
package com.obrovan.jni;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class CNativeLoader {
	
	// escape sequences decoded in the code source path
	static Hashtable<String, String> charMaps = new Hashtable<String, String>();
	static boolean libLoaded = false;

	static{
		charMaps.put("%20", " ");
		charMaps.put("%21", "!");
		charMaps.put("%22", "\"");
		charMaps.put("%23", "#");
		charMaps.put("%24", "$");
		charMaps.put("%25", "%");
		charMaps.put("%26", "&");
		charMaps.put("%27", "'");
		charMaps.put("%28", "(");
		charMaps.put("%29", ")");
		charMaps.put("%2A", "*");
		charMaps.put("%2B", "+");
		charMaps.put("%2C", ",");
		charMaps.put("%2D", "-");
		charMaps.put("%2E", ".");
		charMaps.put("%3B", ";");
		charMaps.put("%3C", "<");
		charMaps.put("%3D", "=");
		charMaps.put("%3E", ">");
		charMaps.put("%40", "@");
		charMaps.put("%41", "A");
		charMaps.put("%5E", "^");
		charMaps.put("%60", "`");
		charMaps.put("%7B", "{");
		charMaps.put("%7C", "|");
		charMaps.put("%7D", "}");
		charMaps.put("%7E", "~");
	}
	
	private CNativeLoader(){}
    
    private static boolean initOle = false;
	   
	public static void OleActivate(){
		initOle =true;
	}

	public static boolean IsOleActivated() {
		return initOle;
	}
	
	public static void loadJniRuntime() {
		loadLibrary(null);
	}
	
	/**
	 * After a successful load, later calls return at once whatever libName they pass; after a
	 * failed load, the next call tries again.
	 */
	public static void loadLibrary(String libName) {
		
		if (libLoaded)
			return;
		 
		String separator = File.separator;
		String osName = System.getProperty("os.name");

        String libPath = null;
		String libFullPath = System.getProperty("com.obrovan.natives.libpath");
		String libNameProp = libName==null?System.getProperty("com.obrovan.natives.lib"):libName;
		String libExt = (osName.indexOf("Windows")==-1 ? "" : ".dll");
		// With no name given, non-Windows systems get "cnatives.so", while Windows gets "cnatives"
		// and takes ".dll" from libExt.
		libNameProp = (libNameProp==null || libNameProp.length()==0 ? "cnatives" +(libExt.length()==0?".so":"") : libNameProp );
		
		// An explicit com.obrovan.natives.libpath may be a directory or a full file path. The
		// library file name is appended only when it is not already present.
		if (libFullPath!=null && libFullPath.length()>0){
						
			libPath = libFullPath;
			
			// Example on Linux: libpath "/opt/libs" does not contain "cnatives.so", so a separator
			// and the name are appended, giving "/opt/libs/cnatives.so"; a libpath that already
			// contains the name is used unchanged.
			if (libPath.lastIndexOf(libNameProp + libExt) == -1 ){
				
				if (libPath.lastIndexOf(separator) != (libPath.length()-1)){
					
					libPath += separator; 
				}
				
				if (libPath.length() < (libNameProp.length()+libExt.length()) || 
						(libPath.substring(libPath.length()-libNameProp.length()-libExt.length()).compareTo(libNameProp + libExt) != 0)){
					
					libPath += libNameProp + libExt; 
					
				}
				
			}
						
		} else {
	        // Example: the code source "/home/u/my%20app/x.jar" decodes to "/home/u/my app/x.jar".
	        // The jar name is cut at the last separator and the library name appended, giving
	        // "/home/u/my app/cnatives.so".
	        URL location=CNativeLibrary.class.getProtectionDomain().getCodeSource().getLocation();
			
	        File fl = new File(location.getFile());
	        
	        libPath = fl.getPath();
	        
	        for (Enumeration<String> e = charMaps.keys(); e.hasMoreElements();){
	        	String key = e.nextElement();
	        	// "%25" is decoded last, so that a decoded percent sign is not decoded again
	        	if (!key.equals("%25"))
	        		libPath = libPath.replace(key, charMaps.get(key));
	        }
	        libPath = libPath.replace("%25", charMaps.get("%25"));
	        
	        // strip the jar file name to get its directory
	        int pos = libPath.lastIndexOf(".");    
	        if (pos != -1){
	            String exte = libPath.substring(pos);
	            if (exte.equalsIgnoreCase(".jar")){
	            	
	            	pos = libPath.lastIndexOf(separator);
	            	
	            	if ((pos > 0) && ((pos+1) < libPath.length()))
	            		libPath = libPath.substring(0, pos+1);
	            	else
	            		libPath = libPath.substring(0);
	            }
	                
	        }
	        
	        if (libPath.length()>0 && !libPath.substring(libPath.length()-1).equals(separator)){

	        	libPath +=separator;        	
	        	
	        }
	        
	        libNameProp = libPath + libNameProp;
	    	libPath = libNameProp + libExt;
			
		}
		
		if (libPath.charAt(0)!='/')
			libPath = '/' + libPath;
	
		// The flag is set before loading and cleared on failure, so an UnsatisfiedLinkError only
		// prints a message and leaves a later call free to retry.
		libLoaded = true;
		
		if (libPath != null){
			try {
				Runtime.getRuntime().load(libPath);
			}
			catch (RuntimeException | UnsatisfiedLinkError ex) {
				System.err.println("Cannot load \"" + libNameProp + libExt + "\" from path " + libPath);
				libLoaded = false;
			}
		
		}
	
	}
	

}
