/*
 * Does date arithmetic on a Calendar, including business-day steps that skip weekends and
 * configured holidays. Each instance wraps its own Calendar set to the moment it was created; the
 * stepping methods change it in place and return this so calls can be chained. The static today is
 * captured once when the class loads, and the static formatters default to MMddyy. Holidays come
 * from config per year as [day, month] pairs with 1-based months.
 */
package com.dranetor.test.rap;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class RDate{

  private Calendar cal = Calendar.getInstance();

  /**
   * Captured when the class loads and never refreshed, so a long run keeps that instant.
   */
  public static Calendar today = Calendar.getInstance();
  
  public static final String mdy = "MMddyy";
  public static final String ymd = "yyyy-MM-dd";

  public static final boolean BIS    = true;
  public static final boolean NORMAL = false;

  private Config cfg = null;

  private static final Logger log = Logger.getLogger(RDate.class);

  // note : because months suck in java.util.Calendar, this works a it uses ints as offsets
  public RDate(){
  }

  /**
   * month follows Calendar and is zero-based: 0 is January and 11 is December. The time of day
   * stays at the creation moment.
   */
  public RDate(int year, int month, int date){
    cal.set(year, month, date);
  }

  /**
   * Prints the creation date as yyyy-MM-dd, then shifts by diff business days for BIS or calendar
   * days for NORMAL; a diff of 0 keeps the current date.
   */
  public RDate(boolean type, int diff){
    utils.say(toString(ymd));
    if( diff != 0 ){
      if(type == BIS){ 
        bis_days_apart(diff);
      }else{
        days_apart(diff);
      }
    }
  }

  public static Date today(){
    return today.getTime();
  }

  public static String today_str(String str_format){
    SimpleDateFormat format = new SimpleDateFormat(str_format);
    return format.format(today());
  }

  public static String today_str(){
    return today_str(mdy);
  }

  public Date date(){
    return cal.getTime();
  }

  public String toString(String str_format){
    SimpleDateFormat format = new SimpleDateFormat(str_format);
    return format.format(date());
  }

  @Override
  public String toString(){
    return toString(mdy);
  }

  public RDate next_day(){
    cal.add(Calendar.DATE, 1);
    return this;
  }

  public RDate prev_day(){
    cal.add(Calendar.DATE, -1);
    return this;
  }

  public RDate days_apart(int n){
    cal.add(Calendar.DATE, n);
    return this;
  }

  /**
   * The holiday list is read from config on every call, for that call's year.
   */
  @SuppressWarnings("unchecked")
  public boolean is_holiday(int year){
    if(cfg ==  null){ cfg = Config.getInstance(); }
    // Each entry holds the day as a Long at index 0 and the 1-based month at index 1; subtracting
    // 1 matches Calendar.MONTH, so [25, 12] matches DATE 25 with MONTH 11.
    LinkedList<LinkedList> holidays = (LinkedList<LinkedList>)cfg.get_lst("holdidays." + year); 
    for (LinkedList h: holidays ){
      Long day = (Long)h.get(0); 
      Long month = (Long)h.get(1) -1;
      if( (cal.get(Calendar.DATE) == day) &&
          (cal.get(Calendar.MONTH) == month) ){
        return true;
      }
    }
    return false;
  }

  public boolean is_weekend(){
    if((cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) || 
       (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)   ){
     return true; 
    }
    return false;
  }

  /**
   * Steps one day and recurses until the day is neither a weekend nor a holiday. The year is read
   * after each step, so crossing into a new year checks that year's list; from a Friday it skips
   * Saturday and Sunday to Monday.
   */
  public RDate next_bis_day(){

    next_day();
    int year = cal.get(Calendar.YEAR);

    if((!is_holiday(year))&&
       (!is_weekend())){
      return this;
    }else{
      next_bis_day();
    }
    return this;
  }

  public RDate prev_bis_day(){

    prev_day();
    int year = cal.get(Calendar.YEAR);

    if((!is_holiday(year))&&
       (!is_weekend())){
      return this;
    }else{
      prev_bis_day();
    }
    return this;
  }


  /**
   * The sign picks the direction and |n| whole business days are stepped; -2 from a Monday goes to
   * Friday, then Thursday.
   */
  public RDate bis_days_apart(int n){
    if( n == 0 ){
     return this; 
    }

    boolean forward = n>0;
    n=Math.abs(n);
    for(int i=0; i<n; i++){
      if(forward){
        next_bis_day();
      }else{
        prev_bis_day();
      }
    }
     
    return this;
  }

}
