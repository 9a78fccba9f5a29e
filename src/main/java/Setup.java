/*
 * Command-line tool that edits the Java Media Framework registry: it swaps one set of video codec
 * and multiplexer plug-ins for another, or prints a checksum of host details. main picks one
 * action from the first argument. Install and Uninstall each remove the plug-ins they replace,
 * commit, register the others through AddPlugIn, commit again, and then edit and commit the
 * protocol prefix list. AddPlugIn learns a plug-in's kind and formats by creating an instance, so
 * each named class must load and have an accessible no-argument constructor.
 */
import java.util.Vector;

import javax.media.Codec;
import javax.media.Demultiplexer;
import javax.media.Effect;
import javax.media.Format;
import javax.media.Multiplexer;
import javax.media.PackageManager;
import javax.media.PlugInManager;
import javax.media.Renderer;

public class Setup 
{
	/**
	 * Shown for -h, for no argument, or for an unknown option; main chooses the exit code
	 * afterwards.
	 */
	private static void Usage()
	{
		System.err.println("Usage: Setup <option>");
		System.err.println("-i  install");
		System.err.println("-u  uninstall");
	}
	
	/**
	 * Registers one class with PlugInManager under the kind that instanceof finds. Returns false
	 * when the object matches none of the five interfaces or the add is refused. Any exception,
	 * such as a class that cannot be found, is logged and then rethrown.
	 */
	private static boolean AddPlugIn(String className)
		throws Exception
	{
		try
		{
			Object plugin = ((Class.forName(className)).newInstance());
		  int plugtype = 0;
			Object [] supportedInput = null;
			Object [] supportedOutput = null;
			
			// The order of checks matters: Effect extends Codec, so Effect is tested first or
			// effects would be registered as codecs. A class that implements several of these
			// interfaces gets the first match.
			if(plugin instanceof Demultiplexer)
			{
				plugtype = PlugInManager.DEMULTIPLEXER;
				supportedInput = ((Demultiplexer)plugin).getSupportedInputContentDescriptors();
				supportedOutput = new Format[0];
			}
			else if(plugin instanceof Renderer)
			{
				plugtype = PlugInManager.RENDERER;
				supportedInput = ((Renderer)plugin).getSupportedInputFormats();
				supportedOutput = new Format[0];
			}
			else if(plugin instanceof Multiplexer)
			{
				plugtype = PlugInManager.MULTIPLEXER;
				supportedInput = new Format[0];
				// A null input asks for every output the multiplexer can produce; the null passed
				// to getSupportedOutputFormats below works the same way.
				supportedOutput = ((Multiplexer)plugin).getSupportedOutputContentDescriptors(null);
			}
	   	else if(plugin instanceof Effect) 
	   	{
		    plugtype = PlugInManager.EFFECT;
				supportedInput = ((Effect)plugin).getSupportedInputFormats();
		    supportedOutput = ((Effect)plugin).getSupportedOutputFormats(null);
	   	} 
	   	else if(plugin instanceof Codec) 
	   	{
			  plugtype = PlugInManager.CODEC;
				supportedInput = ((Codec)plugin).getSupportedInputFormats();
		    supportedOutput = ((Codec)plugin).getSupportedOutputFormats(null);
	   	}
	   	
	   	if(plugtype == 0)
	   		return false;
	   	
	    // Removing first means a rerun replaces any existing entry with the formats just queried.
	    PlugInManager.removePlugIn(className, plugtype);
	    if(PlugInManager.addPlugIn(className, (Format [])supportedInput, (Format [])supportedOutput, plugtype))
	    { 
	      return true;
	    } 
	    else 
	    {
	      System.err.println("Can't add plugin \"" + className + "\"");
	      return false;
	    }
		} 
		catch(Exception e) 
		{
	    System.err.println("Can't add plugin \"" + className + "\", exception: " + e);
			// The rethrow ends the caller's try block, so in Install a failing add skips the
			// remaining adds and the prefix-list update.
			throw e;
		}
	}

  private static void Install()
  {
    try
    {
      String packPrefix = "com.garmerel";
      String nativeDecoder = packPrefix + ".media.codec.video.NativeDecoder";
      String nativeEncoder = packPrefix + ".media.codec.video.NativeEncoder";
      String syncBufferMux = packPrefix + ".media.multiplexer.RTPSyncBufferMux";
      String quicktimeMux = packPrefix + ".media.multiplexer.QuicktimeMux";
      String quicktimeParser = packPrefix + ".media.parser.QuicktimeParser";
      
      // disable old codec plugins
      PlugInManager.removePlugIn("com.sun.media.codec.video.vh263.NativeDecoder", PlugInManager.CODEC);
      PlugInManager.removePlugIn("com.ibm.media.codec.video.h263.NativeEncoder", PlugInManager.CODEC);
      PlugInManager.removePlugIn("com.ibm.media.codec.video.h263.JavaDecoder", PlugInManager.CODEC);
      PlugInManager.removePlugIn("com.sun.media.codec.video.mpeg.DePacketizer", PlugInManager.CODEC);
      PlugInManager.removePlugIn("com.sun.media.codec.video.mpeg.Packetizer", PlugInManager.CODEC);
      PlugInManager.removePlugIn("com.ibm.media.codec.video.mpeg.MpegVideo", PlugInManager.CODEC);
      PlugInManager.removePlugIn("com.sun.media.multiplexer.RTPSyncBufferMux", PlugInManager.MULTIPLEXER);
      // Commits the removals before any add, so they stay saved even if a later AddPlugIn throws
      // and the process exits.
      PlugInManager.commit();
      
      // Return values are not checked here; only an exception stops the install.
      AddPlugIn(nativeDecoder);
      AddPlugIn(nativeEncoder);
      AddPlugIn(syncBufferMux);
	    PlugInManager.commit();
  	    
      // Moves the prefix to the front of the list, where it is searched first. For example, with
      // [a, b, p] pos is 2, so p is removed and reinserted to give [p, a, b]. A pos of 0 needs no
      // change, and -1 means the prefix is prepended.
      Vector list = PackageManager.getProtocolPrefixList();
      int pos = list.indexOf(packPrefix);
      if (pos > 0)
      {
      	list.remove(pos);
      	list.add(0, packPrefix);
      } 
      else if (pos == -1)
      {
      	list.add(0, packPrefix);
      }
      // setProtocolPrefixList only changes the list in memory; commitProtocolPrefixList saves it
      // for later runs.
      PackageManager.setProtocolPrefixList(list);
      PackageManager.commitProtocolPrefixList();
      
      System.err.println("Install: success");
    }
    catch(Exception e)
    {
      System.err.println("Install: error");
      e.printStackTrace();
      System.exit(-1);
    }
  }
  
  private static void Uninstall()
  {
    try
    {
      String packPrefix = "com.garmerel";
      String vh263NativeDecoder = "com.sun.media.codec.video.vh263.NativeDecoder";
      String h263NativeEncoder = "com.ibm.media.codec.video.h263.NativeEncoder";
      String h263JavaDecoder = "com.ibm.media.codec.video.h263.JavaDecoder";
      String dePacketizer = "com.sun.media.codec.video.mpeg.DePacketizer";
      String packetizer = "com.sun.media.codec.video.mpeg.Packetizer";
      String mpegVideo = "com.ibm.media.codec.video.mpeg.MpegVideo";
      String syncBufferMux = "com.sun.media.multiplexer.RTPSyncBufferMux";
      String quicktimeMux = "com.sun.media.multiplexer.video.QuicktimeMux";
      String quicktimeParser = "com.sun.media.parser.video.QuicktimeParser";
      
      // disable new codec plugins
      PlugInManager.removePlugIn("com.garmerel.media.codec.video.NativeDecoder", PlugInManager.CODEC);
      PlugInManager.removePlugIn("com.garmerel.media.codec.video.NativeEncoder", PlugInManager.CODEC);
      PlugInManager.removePlugIn("com.garmerel.media.multiplexer.RTPSyncBufferMux", PlugInManager.MULTIPLEXER);

      PlugInManager.commit();
      
      // enable old codec plugins
      AddPlugIn(vh263NativeDecoder);
      // Together with the call above, these adds re-register the same seven classes that Install
      // removes, each under the kind AddPlugIn detects.
      AddPlugIn(h263NativeEncoder);
      AddPlugIn(h263JavaDecoder);
      AddPlugIn(dePacketizer);
      AddPlugIn(packetizer);
      AddPlugIn(mpegVideo);
      AddPlugIn(syncBufferMux);
	    PlugInManager.commit();
  	    
      Vector list = PackageManager.getProtocolPrefixList();
      int pos = list.indexOf(packPrefix);
      // Only the prefix is removed and the other entries keep their order; if the prefix is
      // absent, the list is saved unchanged.
      if (pos >= 0)
      	list.remove(pos);
      PackageManager.setProtocolPrefixList(list);
      PackageManager.commitProtocolPrefixList();
      
      System.err.println("Uninstall: success");
    }
    catch(Exception e)
    {
      System.err.println("Uninstall: error");
      e.printStackTrace();
      System.exit(-1);
    }
  }
  
  private static void ShowKey()
  {
    try
    {	
      String strProps;
      // String concatenation turns a missing property into the text null, so a host without one of
      // these properties still gets a key.
      strProps = System.getProperty("os.name"); 
      strProps += System.getProperty("os.arch"); 
      strProps += System.getProperty("os.version"); 
      strProps += System.getProperty("sun.os.patch.level"); 
      strProps += System.getProperty("user.name"); 
      strProps += System.getProperty("user.home"); 
      strProps += System.getProperty("user.country"); 
      strProps += System.getProperty("user.language"); 
      strProps += System.getProperty("sun.cpu.endian"); 
      strProps += System.getProperty("sun.cpu.isalist");
      Runtime runtime = Runtime.getRuntime();
      strProps += String.valueOf(runtime.availableProcessors());
      
      // MSB-first CRC-32 over the collected system properties
      int crc = 0xFFFFFFFF;
      final int polynom = 0x04C11DB7;
      char[] chars = strProps.toCharArray();
      
      for (int i = 0, nlen = chars.length; i < nlen; i++)
      {
	    	// Only the low 8 bits of each char survive the shift by 24, so neither the
	    	// sign-extending >> nor chars above 255 affect k.
	    	int k = ((crc >> 24) ^ chars[i]) << 24;
	    	
	      for (int j = 0; j < 8; j++)  
    		{
	    		// Eight shift rounds reduce the top byte by the polynomial, XORing it in whenever
	    		// the bit shifted out was set.
	    		k = ((k & 0x80000000)== 0x80000000) ? (k << 1) ^ polynom : k << 1;
    		}
      	
	    	// The old low 24 bits move up one byte and take in the reduced byte; no final
	    	// inversion is applied.
	    	crc = (crc << 8) ^ k;
      }
      
      // Printed as a signed decimal int, so the key may be negative; input with no chars would
      // leave crc at -1.
      System.err.println("Key: " + crc);
    }
    catch(Exception e)
    {
      System.err.println("ShowKey: error");
      e.printStackTrace();
      System.exit(-1);
    }
  }
  
  public static void main(String [] args)
  {
  	// Options match case-insensitively, so -I works like -i. No argument or -h prints usage and
  	// exits with 0, while an unknown option exits with -1.
  	if(args.length < 1 || args[0].equalsIgnoreCase("-h"))
  	{
  		Usage();
  	}
  	else if(args[0].equalsIgnoreCase("-i"))
  	{
  		Install();
  	}
  	else if(args[0].equalsIgnoreCase("-u"))
  	{
  		Uninstall();
  	}
		else if(args[0].equalsIgnoreCase("-k"))
  	{
  		ShowKey();
  	}
  	else
  	{
  		Usage();
  		System.exit(-1);
  	}

  	// Reached after every handled option. The actions call System.exit(-1) themselves on failure,
  	// so 0 here means success.
  	System.exit(0);
  }
}
