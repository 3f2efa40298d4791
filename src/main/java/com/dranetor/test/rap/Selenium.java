/*
 * Wraps one WebDriver for UI tests: set_browser builds a local or hub-backed driver and records
 * the browser name, and every other method works through the driver field, so a set_browser call
 * must come first. The helpers find elements with polling waits, pick drop-down options by text,
 * run scripts on elements, and load start pages with a retry for Internet Explorer. Failed lookups
 * log and return null or false rather than throwing, while certificate_get failures and a
 * malformed hub URL end in AssertionError.
 */
package com.dranetor.test.rap;

import com.google.common.base.Function;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Selenium {

	public WebDriver driver;
	public String browser = null;
	public boolean highlight_element = false;
	/**
	 * Default timeout for the wait4element, wait4elements and wait2display overloads that take no
	 * time argument.
	 */
	public int elem_wait_time = 180;		// seconds
	
	public static final Logger log = Logger.getLogger(Selenium.class);
	
	public Selenium() {
		
		// The demo system property takes priority over the highlight_element setting; only the
		// exact text true turns highlighting on.
		String demo=System.getProperty("demo");
		if (demo==null)
			demo=Config.getInstance().gets("highlight_element");
		
		if (demo != null && demo.equals("true"))
			this.highlight_element = true;
	}
	
	public void set_browser(String browser) {
		
		// A name outside the four cases leaves driver as it was, yet browser is still set to that
		// name.
		switch(browser){
		
			case "firefox" : this.driver = new FirefoxDriver();
							 break;
			case "ie" 	   : DesiredCapabilities capability = new DesiredCapabilities();
			                 capability.setCapability("ignoreProtectedModeSettings", true);
							 this.driver = new InternetExplorerDriver(capability);
							 break;
			case "chrome"  : this.driver = new ChromeDriver();
		   					 break;
			case "htmlunit": this.driver = new HtmlUnitDriver(true);
			 				 break;
		}
		this.browser = browser;
		log.debug("Browser selected is : "+browser);
	}
	
	/**
	 * If the hub URL is malformed, the error is logged and ends in an AssertionError.
	 */
	public void set_browser(String browser, String hub) {
		
		log.debug("Creating remote webdriver on hub : "+hub);		
		DesiredCapabilities capability;
		switch(browser) {
		
		case "firefox" : capability = new DesiredCapabilities();
						 capability.setBrowserName("firefox");
						 try {
							this.driver = new RemoteWebDriver(new URL(hub),capability);
						 } catch (MalformedURLException e) {
							e.printStackTrace();
							log.error(e.getMessage());
							throw new AssertionError(e.getMessage());
						 }
						 break;
		case "ie" 	   : capability = new DesiredCapabilities();
						 capability.setBrowserName("internet explorer");
						 capability.setCapability("ignoreProtectedModeSettings", true);
						 try {
						 	this.driver = new RemoteWebDriver(new URL(hub),capability);
						 } catch (MalformedURLException e) {
								e.printStackTrace();
								log.error(e.getMessage());
								throw new AssertionError(e.getMessage());
						 }
						 break;
		case "chrome"  : capability = new DesiredCapabilities();
						 capability.setBrowserName("chrome");
						 try {
							this.driver = new RemoteWebDriver(new URL(hub),capability);
						 } catch (MalformedURLException e) {
							e.printStackTrace();
							log.error(e.getMessage());
							throw new AssertionError(e.getMessage());
						 }
		   		         break;
		case "htmlunit": capability = new DesiredCapabilities();
						 capability.setBrowserName("htmlunit");
						 capability.setJavascriptEnabled(true);
						 try {
							this.driver = new RemoteWebDriver(new URL(hub),capability);
						 } catch (MalformedURLException e) {
							e.printStackTrace();
							log.error(e.getMessage());
							throw new AssertionError(e.getMessage());
						 }
						 break;
		}
		this.browser = browser;
		log.debug("Browser selected is : "+browser);
	}
	
	public boolean is_present(By by) {
		
		// A zero implicit wait makes a missing element fail at once instead of after the wait; the
		// setting holds for the whole driver, not just this lookup.
		driver.manage().timeouts().implicitlyWait(0, TimeUnit.SECONDS);
		try {
			driver.findElement(by);
			return true;
		} catch(NoSuchElementException ex) {
			return false;
		}
	}
	
	public boolean verify_text(String text) {
		
		try {
			// Only the text of the first tbody on the page is searched; a page without one, or any
			// other error, gives false.
			return driver.findElement(By.cssSelector("tbody")).getText().contains(text);
		} catch(Exception ex) {
			return false;
		}
	}
	
	/**
	 * Clicks the first option whose visible text contains option_value. Returns false when no
	 * option matches, or when the lookup or the click throws.
	 */
	public boolean drop_down(By by,String option_value) {
		
		WebElement elem;
		try {
		 	Select dropDownElem = new Select(driver.findElement(by));
		 	List<WebElement> tempElems = dropDownElem.getOptions();
			for (Iterator<WebElement> iterator = tempElems.iterator(); iterator.hasNext();) {
				elem = iterator.next();
				if (elem.getText().contains(option_value)) {
					elem.click();
					return true;	
				}
			}
		 } catch (Exception ex) {
				log.error(ex.toString());
			 	return false;
		}
		return false;
	}

	public boolean drop_down_byid(String id,String option_value) {
		
		return drop_down(By.id(id),option_value);
	}
	
	public boolean select_drop_down_byid(String id,String option_value) {
		
		return drop_down(By.id(id),option_value);
	}
	
	public WebElement wait4element(final By by,int secs) {
		
		Wait<WebDriver> wait;
		WebElement element = null;
		try {
			// Polls every five seconds until secs run out, treating not-found and stale elements
			// as not there yet; with the default 180 seconds that is up to 36 polls, and each
			// findElement may also wait out the driver's implicit timeout.
			wait = new FluentWait<WebDriver>(driver)
                        .withTimeout(secs, TimeUnit.SECONDS)
                        .pollingEvery(5, TimeUnit.SECONDS)
                        .ignoring(NoSuchElementException.class,StaleElementReferenceException.class);

			element = wait.until(new Function<WebDriver, WebElement>() {
											public WebElement apply(WebDriver driver) {
											      return driver.findElement(by);
                           }
                        });
		} catch (Exception e) {
			// A timeout lands here too, so callers get null rather than an exception.
			e.printStackTrace();
			log.error("Can't find element : "+e.getMessage());
		}
		return element;
	}

	public WebElement wait4element(final By by) {
		
		return wait4element(by,this.elem_wait_time);
	}
	
	public WebElement wait4id(final String id,int secs) {
		
		return wait4element(By.id(id),secs);
	}
	
	public WebElement wait4id(final String id) {
		
		return wait4element(By.id(id));
	}

	/**
	 * findElements gives an empty list rather than throwing, so an empty list counts as not found
	 * yet and the wait polls again.
	 */
	public List<WebElement> wait4elements(final By by,int secs) {
		
		Wait<WebDriver> wait;
		List<WebElement> elements = null;
		try {
			wait = new FluentWait<WebDriver>(driver)
                        .withTimeout(secs, TimeUnit.SECONDS)
                        .pollingEvery(5, TimeUnit.SECONDS)
                        .ignoring(NoSuchElementException.class);

			elements = wait.until(new Function<WebDriver, List<WebElement>>() {
											public List<WebElement> apply(WebDriver driver) {
											      List<WebElement> found = driver.findElements(by);
											      return found.isEmpty() ? null : found;
                           }
                        });
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Can't find elements : "+e.getMessage());
		}
		// Null on timeout, never an empty list.
		return elements;
	}

	public List<WebElement> wait4elements(final By by) {
		
		return wait4elements(by,this.elem_wait_time);
	}
		
	public WebElement wait2display(By by,int secs) {
			    	
    	WebElement element = null;
    	try {
    		WebDriverWait wait = new WebDriverWait(driver,secs);
    		// findElement runs once, before the wait, so the element must already exist and only
    		// its visibility is waited for, up to secs seconds; a missing element gives null
    		// through the catch.
    		element = wait.until(ExpectedConditions.visibilityOf(driver.findElement(by)));
    	} catch (Exception e) {
    		e.printStackTrace();
    		log.error("Can't find elements : "+e.getMessage());
    	}
    	return element;
	}
    
    public WebElement wait2display(By by) {
		    	
    	return wait2display(by,this.elem_wait_time);
	}

	/**
	 * Script arguments are reachable in the script as arguments[0], arguments[1] and so on.
	 */
	public void execute_js(String script,Object ... args) {
		
		JavascriptExecutor js = (JavascriptExecutor) driver;
		js.executeScript(script,args);
	}

	public void spot_element(WebElement element) {
		
		// Replaces the element's whole inline style with a yellow background.
		execute_js("arguments[0].setAttribute('style', 'background-color:yellow;');",element);
	}
	
	public void highlight_element(WebElement element,String... effect_type) {
		
		String border = "color: yellow; border: 2px solid red;";
		String bg = "background-color: yellow;";
		String effect = border;
		// bg picks the background style, any other first argument is used as raw CSS text, and no
		// argument keeps the red border.
		if (effect_type.length > 0)
			effect = effect_type[0].equals("bg") ? bg:effect_type[0];
		
		if (this.highlight_element) {
			// Flashes the element for about three seconds by setting and clearing its style; it
			// ends with an empty style attribute, so any inline style the element had is gone.
			long endTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(3);
			while(System.currentTimeMillis() < endTime) {
		    		for (int i=0;i<2;i++) {
		    			JavascriptExecutor js = (JavascriptExecutor) driver;
		    			js.executeScript("arguments[0].setAttribute('style',arguments[1]);",element,effect);
		    			js.executeScript("arguments[0].setAttribute('style',arguments[1]);",element,"");
		    		}
			}
		}
	}
    
	/**
	 * If the title contains "Certificate", the page's overridelink element is clicked through a
	 * script. Any failure becomes an AssertionError so the test fails.
	 */
	public void certificate_get(String url) {
		
    	try{
        	driver.get(url);
        	log.debug("Page Title: '" + driver.getTitle() + "'");
        	if (driver.getTitle().contains("Certificate")) {
        		log.debug("Certificate Error Page visible !");
        		execute_js("document.getElementById('overridelink').click()");
        	}
        } catch(Exception ex) {
        	log.error(ex.getMessage());
        	throw new AssertionError(ex.getMessage());
        }
	}

	public void start_page(String home_page) {
		
		// browser must already be set by set_browser, because equals is called on it.
		if (this.browser.equals("ie")) {
			try {
				// IE gets a 60-second load limit; if loading fails while the window still shows
				// the WebDriver start page, the page is requested once more, and the limit then
				// drops to 30 seconds.
				driver.manage().timeouts().pageLoadTimeout(60, TimeUnit.SECONDS);
				log.debug("Trying to load :"+home_page);
				driver.get(home_page);
			} catch (Exception e) {
				log.error("Couldn't fetch the page :"+home_page);
				if (driver.getTitle().contains("This is the initial start page of WebDriver server")) {
					log.debug("Trying second time ... stuck on initial webDriver page");
					driver.get(home_page);
				}
			}
			driver.manage().timeouts().pageLoadTimeout(30, TimeUnit.SECONDS);
		}
		else
			driver.get(home_page);
	}
	
	public void click_hidden_element(WebElement element) {
		
		JavascriptExecutor js = (JavascriptExecutor) driver;
		// A script click fires even on elements that WebElement.click would reject as not visible.
		js.executeScript("arguments[0].click();", element);		
	}
	
	/**
	 * close ends the current window only, while quit ends the whole driver session.
	 */
	public void close() {
		
		driver.close();
	}
	
	public void quit() {
		
		driver.quit();
	}
	
	public static void main(String ... args) throws InterruptedException {
		
		// Opens a page in a local IE, follows a link whose text contains target, and quits after
		// three seconds.
		Selenium sel=new Selenium();
		sel.set_browser("ie");
		sel.driver.get("http://cnn.com");
		
		sel.driver.findElement(By.partialLinkText("target")).click();
		Thread.sleep(3000);
		sel.driver.quit();
	}
}
