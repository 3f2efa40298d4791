/*
 * Extends RAP with a browser for each test: init builds a Selenium, setup_selenium picks the
 * browser and hub, and auto_config then starts either a remote driver through a hub chosen by
 * HubManagement or a local driver. The ScreenShotRule field captures and quits the browser around
 * each test method.
 */
package com.dranetor.test.rap;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;

public class SeleniumRAP extends RAP {
	
	public Selenium sel;
	public HubManagement hub_manager;
	public boolean want_hub = false;
	
	@Rule
	public ScreenShotRule screenshot = new ScreenShotRule();
	
	private void save_video_url() {
		
		SessionId sess = ((RemoteWebDriver)sel.driver).getSessionId();
		// The video link uses the chosen hub's address, port 3000 and the remote session id as the
		// file name.
		String url = "http://"+hub_manager.hub_ip+":3000/download_video/"+sess.toString()+".mp4"; 
		store.info(url);
		log.info("Video url :> "+url);
	}
	
	public void init() {
		
		super.init();
		log.debug("> SRAP init ....");
		sel = new Selenium();
		setup_selenium();
	}
	
	public boolean is_remote() {
		
		// Remote is chosen when a hub was asked for or when running on Unix; local only when
		// neither holds.
		if (!want_hub && !utils.is_unix())
			return false;
		else
			return true;
	}
	
	public void auto_config(String hub,String browser) {
		
		log.debug("Auto Configuring");
		log.debug("Hub:"+hub);
		log.debug("Browser:"+browser);
		
		int wtime = cfg.getl("ping_wait_time").intValue();
		int ttime = cfg.getl("hub_wait_time").intValue();
		
		log.debug("Ping wait time:"+wtime);
		log.debug("Hub  wait time:"+ttime);
		
		if (is_remote()) {
			log.debug("Remote setup selected... ");
				try {
					hub_manager = new HubManagement(cfg.geth("hubs"));
					hub_manager.auto_select_hub(hub,wtime,ttime);
				} catch (Exception e) {
					e.printStackTrace();
					log_assert("The hub manager could not pick HUB ! "+e.getMessage());
				}
			// Each driver gets a 60-second implicit wait, which also applies inside the polling
			// waits of Selenium.
			sel.set_browser(browser,hub_manager.hub);
			sel.driver.manage().timeouts().implicitlyWait(60, TimeUnit.SECONDS);
			save_video_url();
		}
		else {
			sel.set_browser(browser);
			sel.driver.manage().timeouts().implicitlyWait(60, TimeUnit.SECONDS);
		}
	}
	
	public void setup_selenium() {
		
		// Browser and hub are each taken from the -b or -j argument first, then the system
		// property, then the configuration; a non-empty hub switches on want_hub.
		String browser = args.get("-b");
		if (browser == null)
			browser = System.getProperty("browser");
		if (browser == null)
			browser = cfg.gets("use_browser");
		
		String hub = args.get("-j");
		if (hub == null)
			hub = System.getProperty("hub");
		if (hub == null)
			hub = cfg.gets("use_hub");
		if (hub != null && !hub.isEmpty())
			want_hub = true;
		
		auto_config(hub,browser);
		
		sel.driver.manage().window().maximize();
	}
	
	public void run() {
		
		// Each call builds a new driver and replaces the one that init created in sel.
		setup_selenium();
	}
	
	public void quit() {
		
		sel.quit();
	}
	
	public void close() {
		
		sel.close();
	}
	
	public static void main(String ... args) {
		
		new SeleniumRAP().quit();
	}
}
