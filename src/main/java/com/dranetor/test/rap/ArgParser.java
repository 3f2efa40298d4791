package com.dranetor.test.rap;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class ArgParser {
	public HashMap<String,String> args =new HashMap<String,String>();
	public static final Logger log=Logger.getLogger(ArgParser.class);
	public void parse_args(String [] arguments) {
		args.clear();
		String val=null;
	    for(int i=0; i<arguments.length; i++) {
	    	  String opt = arguments[i];
	    	  // An option takes the next token as its value unless that token starts with a dash.
	    	  // Example: "-env qa -v" gives {-env=qa, -v=null}. Bare tokens not used as
	    	  // values are ignored.
	    	  if (opt.startsWith("-") || opt.startsWith("--")) {
	    		if ((i+1)< arguments.length) {
	    			String nextArg=arguments[i+1];
	    			if (nextArg.startsWith("-")) {
	    				val=null;
	    			} else {
	    				val=nextArg;
	    				i+=1;
	    			}
	    		} else {
	    			val=null;
	    		}
		    	args.put(opt, val);		    		
		   }
	    }
	}
	public void parse_args() {
		/*
		 * Parses the command line arguments into a hash of option => value
		 * (null when the option has no value)
		 */
		log.debug("Parse arguments");
		parse_args(extract_args());
	}
	
	public String[] extract_args () {
		log.debug("Extract arguments");
		String command = System.getProperty("sun.java.command");
		// Drops the first token (main class or jar) and splits on whitespace, so quoted values
		// containing spaces become separate tokens.
		String commandArgs = command.substring(command.indexOf(" ")+1);
	    return  commandArgs.split("\\s+");
	}
	
	public String get(String key) {
		return args.get(key);
	}
	
	public void dump() {
		log.debug(utils.dump(args));
	}

}
