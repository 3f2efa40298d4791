/*
 * Base for JUnit tests: the constructor assembles configuration from arguments, system properties,
 * environment variables and classpath config files, then opens up to four database connections and
 * one MQ connection, which the @After method closes. Setup order matters: the environment is
 * chosen first, default.cfg is merged, then the file named by "<name>_cfg" for each name in
 * merge_order, then the meta configs, then logging, and connections come last. Each setting is
 * looked up with a fixed precedence: the command-line argument, then the system property or
 * environment variable, then the config value. The static session properties are loaded once per
 * test class and saved after it.
 */
package com.dranetor.test.rap;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

public class RAP {
 public String env = null;
 /**
  * Indexed by idx-1 for setup_db(1..4); an empty or null slot means that database is not used and
  * db keeps null there.
  */
 public String[] use_db = new  String[4]; 
 public String[] use_jms = new  String[1];

 /**
  * Replaced entirely by a comma list from RAP_ORDER; "app,env" merges app_cfg before env_cfg.
  */
 private String[] merge_order = {"env", "app"};

 // is in debug mode
 public String debug = null;

 // global config 
  public Config cfg;
// global args
  public ArgParser args;

  public DB[] db = new DB[4];

  public MQ[] jms = new MQ[1];
 
  public static final Logger log = Logger.getLogger(RAP.class);
  public static final Logger store = Logger.getLogger("store");
  /**
   * Static, so every test instance of the class shares one Props; before() loads it and after()
   * saves it.
   */
  public static Props props;
  // filename of session properties
  public static String props_name = "session.props";

  /**
   * JUnit runs this once before the class's tests, so props exists before any test method runs.
   */
  @BeforeClass
  public static void before(){
    BasicConfigurator.configure();
    props = new  Props(props_name);
  }

  @AfterClass
  public static void after(){
    props.save();
  }


  public RAP(){
   init();
  }

  /**
   * Joins env and app_id with "_", then appends part and a millisecond timestamp in
   * yyyy-MM-dd_HH-mm-ss_SSS form, giving "qa_x1_req_<timestamp>" for env qa, app_id x1 and part
   * req. A missing app_id is only logged.
   */
  public String canonical_file_name(String part){
    Date date = new Date();
    SimpleDateFormat tstamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS");
    if(cfg.gets("app_id")==null){
     log.debug("Missing app_id !"); 
    }
    String file_name = utils.join("_", cfg.by_keys("env","app_id")) + "_" + part + "_" + tstamp.format(date);
    return  file_name;
  }
  
  /**
   * Only the first extra string is used as the name part, and none means an empty part. root_dir
   * and inbound_dir are joined with no separator, so inbound_dir needs its own leading slash.
   * mkdirs' result is ignored, and the full path written is returned.
   */
  public String save(Savable obj, String... strings){
    String str = "";
    if (strings.length > 0){
     str = strings[0];
    }
    String dir = cfg.gets("inbound_dir");
    String file_name = canonical_file_name(str) + ".txt";
    String full_name = cfg.gets("root_dir") + dir;

    File f = new File(full_name);
    f.mkdirs();
    full_name =  full_name + "/" + file_name;
    log.debug("Saving : " + full_name);
    obj.write(full_name);
    return full_name;
  }


  /**
   * Expects config "args" to map each argument name to a map holding a "desc" entry.
   */
  public void print_help(){
    @SuppressWarnings("unchecked")    
    HashMap<String, ?> args_desc = (HashMap<String, ?>)cfg.geth("args");
    utils.say("Reusable / Reconfigurable application help : \n");
    for (Map.Entry<String, ?> entry : args_desc.entrySet()) {
      @SuppressWarnings("unchecked")
      HashMap<String,?> val = (HashMap<String,?>)entry.getValue();
      utils.say(entry.getKey() + " : " + val.get("desc"));
    } 
    utils.say("");
  }

  public void log_assert(String msg){
    log.error(msg);
    throw new AssertionError(msg);
  }

  /**
   * Loads the classpath log4j file before anything else so the early setup messages use it; config
   * and arguments must exist before setup() reads them.
   */
  public void init(){
    BasicConfigurator.configure();
    log.debug("> Preconfigure logging ; /cfg/rap/log4j.properties ...");
    PropertyConfigurator.configure(RAP.class.getResource("/cfg/rap/log4j.properties"));
    Date d = new Date();
    log.info(d.toLocaleString());
    log.debug("> init .....");
    cfg = Config.getInstance();
    log.debug(">Parsing arguments ...");
    args = new ArgParser();
    // grab args from the environment
    args.parse_args();
    log.debug("args are grabbed from environment");
    setup();
  }

  /**
   * RAP_ORDER as a system property wins over the environment variable of the same name. The
   * environment comes from -x, then the env property, then RAP_ENV, and setup fails if none is
   * set.
   */
  public void setup_env(){
    // use system property || env variable    
    String rap_order = System.getProperty("RAP_ORDER");
    if( rap_order == null ){rap_order = System.getenv("RAP_ORDER");}
    String[] new_order = null;
    if (rap_order != null){ new_order = rap_order.split(","); }
    if (new_order != null){ merge_order = new_order;}
    log.debug("mergorder" + Arrays.asList(merge_order).toString() );

   // for the first state use the command line or system property
    this.env = args.args.get("-x");
    if(this.env == null){this.env = System.getProperty("env"); }
    if(this.env == null){this.env = System.getenv("RAP_ENV"); }
    if(this.env == null){ log_assert("*You are required to specify\tENVIORNMENT in which this app runs");}
    cfg.root.put("env", this.env);
    log.info(" Selected enviornment: " + this.env);
    // add "current working standpoint"
    String root_dir = System.getProperty("user.dir");
    // The regex "\\\\" matches one backslash, so "C:\work\t" becomes "C:/work/t" and later joins
    // with "/" stay consistent.
    root_dir  = root_dir.replaceAll("\\\\", "/");
     cfg.root.put("root_dir",root_dir);
    log.info("   working  root dir: " + root_dir);
  }

  /**
   * The name comes from -d, then the db<idx> property, then use_db<idx> in config. A -d argument,
   * when present, is taken for every index. With no name the slot is skipped, and setup_db(1)
   * fills db[0].
   */
  public void setup_db(int idx){
    int i = idx -1;
    this.use_db[i] = args.args.get("-d");
    if(use_db[i] == null){this.use_db[i] = System.getProperty("db" + idx);}
    if(use_db[i] == null){this.use_db[i] = cfg.gets("use_db" + idx);}
    if((this.use_db[i] == null)||(use_db[i].isEmpty())){ return; }

    String os = (utils.is_unix() ? "unix" : "win");
    log.debug(" Running OS: " + os);

    // On unix with name ora1 this is "db_desc.unix.ora1", and the driver is read from
    // "db_desc.unix.ora1.driver".
    String db_desc = "db_desc." + os + "." +  this.use_db[i];
    this.db[i]  = new DB();

    if (cfg.by_key(db_desc) == null){
      log_assert("(There is no description for DB (" + os + "." + this.use_db[i] + ") in configuration");
    }
    String driver = cfg.gets(db_desc + ".driver");
    String url = cfg.gets(db_desc + ".url");
    String user = cfg.gets(db_desc + ".user");
    String pass = cfg.gets(db_desc + ".pass");
    String dbtype = cfg.gets(db_desc + ".dbtype");
    log.debug("db url>  " + url);
    log.info(" > trying to connect to DB (" + idx + ") : " + use_db[i]);
    Properties p = new Properties ();
    p.put ("user", user);
    p.put ("password", pass);
    p.put ("url", url );
    // The extra securityMechanism property is added only on unix when dbtype equals db2 in any
    // case; every other combination connects with user and password only.
    if( (utils.is_unix()) && (dbtype != null) && (dbtype.equalsIgnoreCase("db2"))){
      log.info("  **** Using GSS authentication for DB2...");
      p.put("securityMechanism", Integer.toString(15));
    }else{
      log.info("  ----- NOT using GSS ...");
    }
    log.info("trying to connect to DB(" + idx + ") :" + use_db[i]);
    try{
      this.db[i].connect(driver, p);
    }catch(ClassNotFoundException e){
      log_assert("JDBC driver missing : " + e.getMessage());
    }catch(Exception e){
      e.printStackTrace();
      log_assert("* Could not connect to the DB ! " + e.getMessage());
    }
  }

  /**
   * The existence check uses "jms_cfg.<name>", but values come from "jms_cfg.<name>.<env>", so
   * setup_env must run first; name mq1 in env qa reads "jms_cfg.mq1.qa.host". The connection is
   * opened here, and MQ starts it later when a message is sent or received.
   */
  public void setup_jms(int idx){
    int i = idx -1;
    this.use_jms[i] = args.args.get("-j");
    if(this.use_jms[i] == null){this.use_jms[i] = System.getProperty("jms" + idx); }
    if(this.use_jms[i] == null){this.use_jms[i] = cfg.gets("use_jms" + idx); }
    if((this.use_jms[i] == null)||(use_jms[i].isEmpty())){ return; }

    String root = "jms_cfg."+ this.use_jms[i] + "." + this.env;
    if(cfg.by_key("jms_cfg." + this.use_jms[i]) == null){
      log_assert("*There is no description for  JMS/MQ (" + use_jms[i] + ") in the configuration : " + root);
    }
    String host = cfg.gets(root + ".host");
    Integer port = cfg.geti(root + ".port");
    Integer transport = cfg.geti(root + ".transport");
    String manager = cfg.gets(root + ".queue_manager");
    String channel = cfg.gets(root + ".channel");
    log.info(" > trying to connect to JMS/MQ : " + use_jms[i]);
    jms[i] = new MQ(host, port, transport, manager, channel);
    jms[i].connect();
  }

  /**
   * Debug mode is on when the value found is non-empty. The root level is set after the
   * reconfiguration, so the properties file cannot lower it again.
   */
  public void setup_log(){
    this.debug = args.args.get("-x");
    if(this.debug == null){this.debug = System.getProperty("debug"); }
    boolean is_debug_mode = ((this.debug != null)&&(!this.debug.isEmpty()));

    String log4j_cfg = cfg.gets("log4j_cfg");
    if(log4j_cfg != null){
     log.debug(" > Will try to reconfigure with : " + log4j_cfg);
     PropertyConfigurator.configure(RAP.class.getResource(log4j_cfg));
    }else{
      log.info("Using default log4j config. Can't find your env log4j config at : " + log4j_cfg);
    }

    if (is_debug_mode){
      //  make root debug
      LogManager.getRootLogger().setLevel(Level.DEBUG);
      log.debug("Running in debug mode ...");
    }else{
      log.warn("* No log4j configuration specified !!!");
    }
  }

  // check with partial requirements ; make it crush&burn if needed 
  public void required(){
    // Fails unless both app_id and app_name exist in the merged config.
    if( (cfg.exists("app_id") == false) ||
        (cfg.exists("app_name") == false) ){
      log_assert("* You are required to provide app_id and app_name");
    }
  }

  public boolean resource_exists(String path){
    if(RAP.class.getResource(path) == null){
      return false;
    }else{
      return true;
    }
  }

  /**
   * Checks that the classpath resource exists first, so a missing file fails with its path named
   * rather than as a merge exception.
   */
  public  void merge_config(String cfg_path){
    log.debug("> Merging :" + cfg_path);
    if(resource_exists(cfg_path)){
     try{
       cfg.merge_config(cfg_path);
     }catch(Exception e){
       log_assert("* Couldnt merge confid for some reason ! " + e.getMessage());
     }
    }else{
     log_assert("* Can't find config : " + cfg_path); 
    }
  }

  /**
   * Each name in use_meta_cfgs is merged from meta_dir in list order, after the main configs.
   */
  public void meta_configs(){
    @SuppressWarnings("unchecked")
    List<String> meta_cfgs = (List<String>)cfg.get("use_meta_cfgs");
    if (meta_cfgs == null){
      log.debug(" > no meta configs selected.");
      return;
    }
    String meta_dir = cfg.gets("meta_dir");
    for(String mc: meta_cfgs){
      String fname = meta_dir + "/" + mc ;
      merge_config(fname);
    }
  }

  /**
   * The help check comes after merging because argument descriptions live in config, and it exits
   * with status 0 before any connection opens. Logging is set after merging because log4j_cfg
   * comes from config.
   */
  public void setup(){
    log.debug(">Setup ......");
    setup_env();
    merge_config("/cfg/rap/default.cfg");
    // use [merge_order]
    for ( String el: merge_order){
     merge_config(cfg.gets(el + "_cfg"));
    }
    meta_configs();

   if(args.args.containsKey("-h")){
    this.print_help();
    System.exit(0);
   }

    setup_log();

    setup_db(1);
    setup_db(2);
    setup_db(3);
    setup_db(4);
    setup_jms(1);
  }

  public void dump_props(){
    log.debug(utils.dump(props));
  }

  // Each test runs on a new instance with its own connections: close them after it, since
  // finalize may never run.
  @After
  public void close_connections() throws SQLException {
    finalize();
  }

  /**
   * jms has one slot, so the length check keeps jms[1] from being indexed out of bounds; null
   * slots are those setup skipped.
   */
  @Override 
  protected void finalize() throws SQLException {
    if (this.db[0] != null){ this.db[0].close();}
    if (this.db[1] != null){ this.db[1].close();}
    if (this.db[2] != null){ this.db[2].close();}
    if (this.db[3] != null){ this.db[3].close();}
    if (this.jms[0] != null){ this.jms[0].close();}
    if (this.jms.length > 1 && this.jms[1] != null){ this.jms[1].close();}
  }
}
