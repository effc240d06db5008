/*
 * Sets up and drives banner and full-screen ads for a Cocos2d-x activity from an XML string.
 * NativeSetAds parses the XML once and posts a message; the handler then builds an Admob or
 * StartApp provider for each child element, and each provider registers itself in the NTBanners
 * primary or secondary slot, in the NTFulls list, or both. The Native* entry points only set flags
 * or post messages, and a one-second daemon timer turns those flags into posted reload and
 * full-show messages, so view and SDK work runs on the Handler threads. The first getInstance call
 * must happen on a thread with a Looper, because every constructor here creates a Handler bound to
 * the calling thread.
 */
package com.braretro.NTads;

import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NTads {
	
	/**
	 * Collects each registered provider once: the non-null full-screen providers first, then the
	 * primary and secondary banners if they are not already in the full list.
	 */
	public static List<NTAd> getAds()
	{
		List<NTAd> adsFull = NTFulls.getInstance().ads;
		NTAd adsPrimary = NTBanners.getInstance().primaryAd;
		NTAd adsSecondary = NTBanners.getInstance().secondaryAd;
		List<NTAd> res = new ArrayList<NTAd>();
		if(adsFull != null)
			for(int i=0; i<adsFull.size(); i++)
				if(adsFull.get(i) != null)
					res.add(adsFull.get(i));
		
		if(adsPrimary != null && !adsFull.contains(adsPrimary))
			res.add(adsPrimary);
		if(adsSecondary != null && !adsFull.contains(adsSecondary))
			res.add(adsSecondary);
		
		return res;
	}
	
    /**
     * Activity used as the context for every view, SDK init and settings lookup; it must be
     * assigned before the set-ads message is handled.
     */
    public static Cocos2dxActivity me = null;
    /**
     * Message codes for the outer handler only; NTBanners and NTFulls have their own handlers, so
     * they can reuse the value 1.
     */
    protected static final int HANDLER_SET_ADS = 1;
    protected static final int HANDLER_SHOW = 2;
    protected static final int HANDLER_HIDE = 3;
    protected static final int HANDLER_RELOAD = 4;
    protected static final int HANDLER_SHOW_FULL = 5;
    
	protected NTads()
	{
		// A daemon timer, so it does not keep the process alive; it first fires after 1 s and then
		// every second, on the timer's own thread, which is why timer1s_tick only posts messages.
		new Timer(true).scheduleAtFixedRate(new TimerTask(){
             @Override
             public void run() {
                 timer1s_tick();
             }
        }, 1000, 1000);
		
		// Bound to the Looper of the thread that constructs NTads; every show, hide, reload and
		// full-show reaches the ad views through here.
		handler = new Handler() {
			@Override 
			public void handleMessage(Message msg) { 
				switch (msg.what) { 
					case HANDLER_SET_ADS: 
						handler_NativeSetAds();
						break;
					case HANDLER_SHOW: 
						handler_showHideAd(true);
						break;
					case HANDLER_HIDE: 
						handler_showHideAd(false);
						break;
					case HANDLER_RELOAD: 
						handler_reloadAds();
						break; 
					case HANDLER_SHOW_FULL: 
						handler_showFullAds();
						break; 
				} 
			};
		}; 
	}

	private static NTads instance = null;
    public static NTads getInstance()
    {
      // Not synchronized, so the first call must not race with another thread.
      if(instance == null) {instance = new NTads();}
      return instance;
    }
    
    static Handler handler;
    /**
     * Set on the first NativeSetAds call, before parsing, so a "none" value or a parse error is
     * never retried.
     */
    static boolean isNativeSetAds = false;
    static boolean needShowFullAds = false;
    /**
     * Seconds since the last banner reload; the timer increments it and NativeShowAds(false) moves
     * it.
     */
    static int needReloadAd = 0;
    
    /**
     * With these values, banners reload every 10 ticks, and a hide pushes the next reload to 8
     * ticks later (10 - 8 = 2 is the restart value).
     */
    static final int constReloadAdsAfter = 10;
    static final int constReloadAdsNotShow = 8;
    static String xml_code;
    static Document xml;
    
    /**
     * Only the first call has any effect. It parses the XML on the caller's thread and keeps the
     * Document in a static field, then leaves provider creation to the handler thread.
     */
    public static void NativeSetAds(String codes) 
    {
    	if(!isNativeSetAds) 
    	{
    		isNativeSetAds=true; xml_code=codes;
    		// With "none", no Document is built and no message is posted, so no provider is ever
    		// registered; later timer reloads find empty slots and do nothing.
    		if(codes.compareTo("none") == 0) return;
    		
			try {
				DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = fac.newDocumentBuilder();
		        InputSource is = new InputSource(   new StringReader(codes) );
		        xml = builder.parse(is);
		        
				Message msg = new Message();
				msg.what = HANDLER_SET_ADS;
				handler.sendMessage(msg);
				}
				catch (Exception e){Log.d("Ads","SET AD ERROR: "+e);}
    	}
	}
    
    /**
     * Walks the direct children of the root element and uses each child's name attribute to pick a
     * provider; unknown names are skipped. Each provider constructor registers itself, so creating
     * the object is enough. Any exception stops the walk and leaves only the earlier providers in
     * place.
     */
    void handler_NativeSetAds()
    {
		try {
			Log.d("Ads", xml_code);
        
	        Element root = xml.getDocumentElement();
	        NodeList list = root.getChildNodes();
	        
	        for(int i=0; i<list.getLength(); i++)
	        {
	        	Node node = list.item(i);
	        	Element element = (Element)node;
	        	String name = element.getAttribute("name");
	        	
	        	// Example: a child with name="admob" containing
	        	// <banner><code>…</code><mode>primary</mode></banner> gives an Admob provider in
	        	// the primary banner slot.
	        	if(name.compareTo("admob")==0)
	        	{
	        		Log.d("Ads", "Init Admob");
	        		new Admob(element);
	        	}
	        	else if(name.compareTo("startapp")==0)
	        	{
	        		Log.d("Ads", "Init StartApp");
	        		new StartApp(element);
	        	}
	        }
		}
	    catch (Exception e){Log.d("Ads","INIT AD ERROR: "+e);}
    }
    
    /**
     * Instance initializers run during NTads construction, so the banner and full singletons, and
     * their Handlers, are created on the same thread as NTads.
     */
    NTBanners banners = NTBanners.getInstance();
    NTFulls fulls = NTFulls.getInstance();
    
    /**
     * Safe to call from any thread with a Looper-independent path, because it only posts; the real
     * work happens in handler_showHideAd.
     */
    static void showHideAd(boolean isShow)
    {
			Message msg = new Message();
			if(isShow)
				msg.what = HANDLER_SHOW;
			else
				msg.what = HANDLER_HIDE;
			handler.sendMessage(msg);
    }
    
    void handler_showHideAd(boolean isShow)
    {
		// Exceptions are swallowed so that one failing provider cannot break the handler's message
		// loop.
		try {
			if(isShow)
			{
				Log.d("Ads", "Show ads");
				banners.show();
			}
			else
			{
				Log.d("Ads", "Hide ads");
				banners.hide();
			}
		}
		catch(Exception e) {}
    }
    
    /**
     * Synchronized on the class, the same lock as timer1s_tick, so the counter reset and the tick
     * cannot interleave. Only a hide changes the counter; a show leaves the reload schedule
     * unchanged.
     */
    public static synchronized void NativeShowAds(boolean isShow)
    {
    	if(!isShow)
    	{
    		Log.d("Ads", "Set HIDE ads");
    		Log.d("Ads", "Need reload after "+ constReloadAdsNotShow +" s");
    		// the 1 s timer reaches constReloadAdsAfter after constReloadAdsNotShow ticks
    		needReloadAd = constReloadAdsAfter - constReloadAdsNotShow;
    	}
    	
    	showHideAd(isShow);
    }
    
    
    static void reloadAds()
    {
    	Message msg = new Message();
    	msg.what = HANDLER_RELOAD;
    	handler.sendMessage(msg);
    }
    
    /**
     * A periodic reload always returns banner display to the primary provider; see
     * NTBanners.reload.
     */
    void handler_reloadAds()
    {
		try {
			Log.d("Ads", "Reload Ads");
			banners.reload();
		}
		catch(Exception e) {}
    }
    
    static void showFullAds()
    {
    	Message msg = new Message();
    	msg.what = HANDLER_SHOW_FULL;
    	handler.sendMessage(msg);
    }
    
    void handler_showFullAds()
    {
		try {
			Log.d("Ads", "Show Full Ads");
			fulls.showFull();
		}
		catch(Exception e) {}
    }
    
    /**
     * Only raises a flag; the next timer tick posts the show, up to 1 s later. Several calls
     * inside one tick produce a single show.
     */
    public static synchronized void NativeShowFullAds()
    {
    	Log.d("Ads", "Need show Full Ads");
    	needShowFullAds = true;
    }
    
    
    /**
     * Trace after a hide: the counter is 2, and ticks raise it to 3…10. On the 8th tick it reaches
     * 10, the reload is posted and the counter returns to 0. The full-show flag is cleared before
     * posting, so each request is shown at most once.
     */
    public static synchronized void timer1s_tick()
    {
    	Log.d("Ads", "Tick 1: "+needReloadAd);
    	needReloadAd++;
    	if(needReloadAd>=constReloadAdsAfter)
    	{
    		reloadAds();
    		needReloadAd = 0;
    	}
    	if(needShowFullAds) 
    	{
    		needShowFullAds = false;
    		showFullAds();
    	}
    }
    
    public enum AdType
    {
    	Primary,
    	Secondary
    }
    
    /**
     * Contract each provider implements. The banner calls are show, hide and reloadBanner; the
     * full-screen calls are loadFull, readyFull and showFull. The banner and full singletons call
     * these without knowing the concrete type.
     */
    public static interface NTAd
    {
    	public String getName();
    	public void show();
    	public void hide();
    	public void reloadBanner();
    	public void loadFull();
    	public boolean readyFull();
    	public void showFull();
    }
    
    /**
     * Holds at most one primary and one secondary banner provider. selectSecondary decides which
     * one show() displays.
     */
    public static class NTBanners
    {
    	public NTAd primaryAd = null;
    	public NTAd secondaryAd = null;
    	
    	private static NTBanners instance = null;
        public static NTBanners getInstance()
        {
          if(instance == null) {instance = new NTBanners();}
          return instance;
        }
        
        

        protected static final int HANDLER_RELOAD_FAIL = 1;
        static Handler handler;
    	
    	protected NTBanners()
    	{
    		handler = new Handler() {
    			@Override 
    			public void handleMessage(Message msg) { 
    				switch (msg.what) { 
    					case HANDLER_RELOAD_FAIL: 
    						handler_reloadFail();
    						break;
    				} 
    			};
    		}; 
    	}

    	/**
    	 * A new primary replaces any earlier one, hides it, and is shown and loaded at once. A
    	 * secondary is only stored and kept hidden until the primary fails. Null providers are
    	 * ignored.
    	 */
    	public void add(NTAd ad, AdType type)
    	{
    		if(ad != null)
    		{
    			if(type == AdType.Primary)
    			{
    				if(primaryAd != null)
    				{
    					Log.d("Ads", "Hide old Primary: "+primaryAd.getName());
    					primaryAd.hide();
    				}
    				primaryAd = ad;
    				Log.d("Ads", "Show and reload new Primary: "+primaryAd.getName());
					primaryAd.show();
					primaryAd.reloadBanner();
    			}
    			else
    			{
    				// A later secondary silently replaces an earlier one without hiding it.
    				secondaryAd = ad;
    				Log.d("Ads", "Hide new Secondary: "+secondaryAd.getName());
    				secondaryAd.hide();
    			}
    		}
    	}
    	
        /**
         * Set by handler_reloadFail after a primary failure and cleared by reload, so the
         * secondary is used until the next periodic reload.
         */
        boolean selectSecondary = false;   
    	public void show()
    	{
    		if(selectSecondary)
			{
				if(secondaryAd != null)
				{
					Log.d("Ads", "Show Secondary: "+secondaryAd.getName());
					secondaryAd.show();
				}
			}
			else
			{
	    		if(primaryAd != null) 
	    		{
	    			Log.d("Ads", "Show Primary: "+primaryAd.getName());
	    			primaryAd.show();
	    		}
			}
    	}
    	
    	/**
    	 * Hides both slots regardless of selectSecondary, so a hide never leaves a stale banner
    	 * visible.
    	 */
    	public void hide()
    	{
    		if(primaryAd != null) 
    		{
    			Log.d("Ads", "Hide Primary: "+primaryAd.getName());
    			primaryAd.hide();
    		}
    		if(secondaryAd != null) 
    		{
    			Log.d("Ads", "Hide Secondary: "+secondaryAd.getName());
    			secondaryAd.hide();
    		}
    	}
    	
    	/**
    	 * If there is no primary, nothing is shown or loaded, even when a secondary exists.
    	 */
    	public void reload()
    	{
			selectSecondary = false;
    		if(primaryAd != null) 
    		{
    			if(secondaryAd != null) secondaryAd.hide();
    			Log.d("Ads", "Show and reload Primary: "+primaryAd.getName());
    			primaryAd.show();
    			primaryAd.reloadBanner();
    		}
    		else
    		{
				if (secondaryAd != null)
					Log.d("Ads", "Ads ERROR no have Primary but have Secondary: "+secondaryAd.getName());
    		}
    	}
    	
    	/**
    	 * Failures reported by the secondary itself are ignored, so a failing secondary cannot
    	 * trigger another switch. Other failures are posted so the switch runs on this Handler's
    	 * thread.
    	 */
    	public void reloadFail(NTAd ad)
    	{
    		if(ad != secondaryAd)
    		{
    			Message msg = new Message();
    			msg.what = HANDLER_RELOAD_FAIL;
    			handler.sendMessage(msg);
    		}
    	}
    	
    	/**
    	 * If primaryAd is null, hide() throws and the catch ends the method before the secondary
    	 * is shown.
    	 */
    	void handler_reloadFail()
    	{
    		try
    		{
			selectSecondary = true;
    		Log.d("Ads", "Banner use Secondary");
			primaryAd.hide();
			if(secondaryAd != null) 
    		{
				Log.d("Ads", "Show and reload Secondary: "+secondaryAd.getName());
				secondaryAd.show();
				secondaryAd.reloadBanner();
    		}
    		}
    		catch(Exception e) {}
    	}
    	
    }

    
    /**
     * Full-screen providers in rotation order, newest first; current is the next provider to try.
     */
    public static class NTFulls
    {
    	public List<NTAd> ads = new ArrayList<NTAd>();
    	/**
    	 * Always null or an element of ads, because it is only assigned from the list or from the
    	 * ad being added.
    	 */
    	NTAd current = null;
    	
    	private static NTFulls instance = null;
        public static NTFulls getInstance()
        {
          if(instance == null) {instance = new NTFulls();}
          return instance;
        }
        
        

        protected static final int HANDLER_HELP_LOAD_FULL = 1;
        static Handler handler;
    	
    	protected NTFulls()
    	{
    		handler = new Handler() {
    			@Override 
    			public void handleMessage(Message msg) { 
    				switch (msg.what) { 
    					case HANDLER_HELP_LOAD_FULL: 
    						handler_helpLoadFull();
    						break;
    				} 
    			};
    		}; 
    	}

    	/**
    	 * Inserting at index 0 and making it current means the most recently added provider is
    	 * tried first.
    	 */
    	public void add(NTAd ad)
    	{
    		if(ad != null)
    		{
    			Log.d("Ads", "Add to Full list: "+ad.getName());
    			if(current != null)
    				Log.d("Ads", "Change Full current from "+current.getName()+" to "+ad.getName());
    			ads.add(0, ad);
    			current = ad;
    		}
    	}
    	
    	/**
    	 * Searches for a ready provider from current to the end, then wraps from the start to just
    	 * before current. Example: ads=[A,B,C], current=B, B not ready, C ready gives current=C
    	 * and C is shown. Next, current moves one step past the one chosen, here wrapping to A. If
    	 * none is ready, nothing is shown, but current still advances.
    	 */
    	public void showFull()
    	{
    		if(ads.size()>0)
    		{
    			int index = ads.indexOf(current);
    			boolean notFound = true;
    			for(int i=index; i<ads.size(); i++)
    			{
    				if(ads.get(i).readyFull())
    				{
    					notFound = false;
    					current = ads.get(i);
    					break;
    				}
    			}
    			
    			if(notFound)
    			for(int i=0; i<index; i++)
    			{
    				if(ads.get(i).readyFull())
    				{
    					current = ads.get(i);
    					break;
    				}
    			}
    							

    			// Re-checked because the search may have found nothing, leaving current not ready.
    			if(current.readyFull()) 
    			{
    				Log.d("Ads", "Show full: "+current.getName());
    				current.showFull();
    			}
    				
    			// Moves past the provider just tried, whether or not it showed, so repeated calls
    			// spread impressions across providers.
    			index = ads.indexOf(current)+1;
    			if(index>=ads.size()) index = 0;
    			Log.d("Ads", "Change Full current from "+current.getName()+" to "+ads.get(index).getName());
    			current = ads.get(index);
    		}
    	}
    	
    	/**
    	 * Holds only the latest request; the posted message reads this field when handled, not
    	 * when sent.
    	 */
    	NTAd ad_helpLoadFull;
    	public void helpLoadFull(NTAd ad)
    	{
			ad_helpLoadFull = ad;
			Message msg = new Message();
			msg.what = HANDLER_HELP_LOAD_FULL;
			handler.sendMessage(msg);
    	}
    	
    	/**
    	 * Runs on the NTFulls handler's thread, so the provider reloads there rather than inside
    	 * the failing callback.
    	 */
    	void handler_helpLoadFull()
    	{
    		try 
			{
				Log.d("Ads", "Reload Full: "+ad_helpLoadFull.getName());
				ad_helpLoadFull.loadFull();
			}
			catch(Exception e) {}
    	}
    	
    }
    
    
    /**
     * A non-static inner class, so it needs an NTads instance; handler_NativeSetAds creates it
     * from the parsed element.
     */
    public class StartApp implements NTAd
    {

    	@Override
    	public String getName()
    	{
    		return "StartApp";
    	}
    	
    	StartAppAd startAppAd = null;
    	Banner bannerAd = null;
    	
    	/**
    	 * getElementsByTagName searches all descendants. The pub and app values come from the
    	 * first match, while banner, full and slider only need to be present. The SDK is
    	 * initialised before any banner or full object is created.
    	 */
    	public StartApp(Element element)
    	{

    		NodeList el;
    		
    		String pubCode = "";
    		el = element.getElementsByTagName("pub");
    		pubCode =  el.item(0).getTextContent();
    		
    		String appCode = "";
    		el = element.getElementsByTagName("app");
    		appCode =  el.item(0).getTextContent();
    		
    		// Only the banner node carries a mode; any mode other than "primary" puts this
    		// provider in the secondary slot.
    		boolean have_banner = false;
    		String bannerMode = "";
    		el = element.getElementsByTagName("banner");
    		if(el != null)
    		{
    			Node n_banner = el.item(0);
    			if(n_banner != null)
    			{
    				have_banner = true;
    				el = ((Element)n_banner).getElementsByTagName("mode");
    				bannerMode = el.item(0).getTextContent();
    			}
    		}
    		
    		boolean have_full = false;
    		el = element.getElementsByTagName("full");
    		if(el != null)
    		{
    			Node n_full = el.item(0);
    			if(n_full != null)
    			{
    				have_full = true;
    			}
    		}
    		
    		boolean have_slider = false;
    		el = element.getElementsByTagName("slider");
    		if(el != null)
    		{
    			Node n_slider = el.item(0);
    			if(n_slider != null)
    			{
    				have_slider = true;
    			}
    		}
    		
    		Log.d("Ads", "StartApp code="+pubCode+appCode+have_banner+bannerMode+have_full+have_slider);
    		
    		// The value "test" swaps in the fixed ids below for both codes.
    		if(pubCode.compareTo("test")==0)
    		{
    			pubCode = "YOUR_STARTAPP_DEV_ID";
    			appCode = "YOUR_STARTAPP_APP_ID";
    		}
    		
    		StartAppSDK.init(me, pubCode, appCode, true);
    		
    		if(have_banner)
    		{
    			loadBanner();
    			// Loading the view before add matters: add may call show and reloadBanner, which
    			// act on bannerAd.
    			NTBanners.getInstance().add(this, bannerMode.compareTo("primary") == 0 ? AdType.Primary : AdType.Secondary);
    		}
    		
    		if(have_full)
    		{
    			startAppAd = new StartAppAd(me);
    			loadFull();
    			NTFulls.getInstance().add(this);
    		}
    		
    		if(have_slider)
    		{
    			StartAppAd.showSlider(me);
    		}
    		
        		
    		Log.d("Ads", "Init StartApp OK");
    		
    	}
    	
    	/**
    	 * Each call adds a new full-screen vertical overlay to the activity: an empty spacer on
    	 * top and the banner underneath.
    	 */
    	void loadBanner()
    	{
			DisplayMetrics dm = new DisplayMetrics();
			me.getWindowManager().getDefaultDisplay().getMetrics(dm);
    		int screenHeight = dm.heightPixels;
    		int spacerHeightOn1600 = 1430;
    		// empty spacer takes 1430/1600 of the screen height, the banner goes below it
    		int spacerHeight = (int)(screenHeight / 1600.0f * spacerHeightOn1600);
    		
    		
    		// Example: with a screen 1920 px high, the spacer is (int)(1920 / 1600.0 * 1430) =
    		// 1716 px, so the banner sits in the bottom 204 px.
    		LinearLayout all = new LinearLayout(me);
    		all.setOrientation(LinearLayout.VERTICAL);
    		
    		LinearLayout spacer = new LinearLayout(me);
    		spacer.setOrientation(LinearLayout.VERTICAL);
    		spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, spacerHeight));
    		all.addView(spacer);
    		
    		bannerAd = new Banner(me);
    		
    		all.addView(bannerAd);
    		
    		
    		me.addContentView(all, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	}

    	@Override
    	public void show() 
    	{
    		if(bannerAd != null) 
    		{
    			bannerAd.setVisibility(View.VISIBLE);
    			bannerAd.bringToFront();
    			Log.d("Ads", "StartApp show");
    		}
    		
    	}

    	@Override
    	public void hide() 
    	{
    		if(bannerAd != null) 
    		{
    			bannerAd.setVisibility(View.INVISIBLE);
    			Log.d("Ads", "StartApp hide");
    		}
    			
    	}

    	@Override
    	public void reloadBanner()
    	{
    		if(bannerAd != null)
    		{
    			// Removes the banner's wrapper layout from the content view before building a new
    			// one, so reloads do not stack overlays.
    			ViewGroup parent = (ViewGroup)bannerAd.getParent().getParent();
    		    if(parent != null) parent.removeView((ViewGroup) bannerAd.getParent());
    		}
			loadBanner();
			Log.d("Ads", "StartApp Banner reloadAd");
    	}
    	
    	
    	@Override
    	public void loadFull() 
    	{
			startAppAd.loadAd();
			Log.d("Ads", "StartApp full load");
    	}

    	@Override
    	public boolean readyFull() 
    	{
    		return startAppAd.isReady();
    	}

    	@Override
    	public void showFull() 
    	{
    		// Starts loading the next ad right after showing, so readyFull can become true again
    		// for a later rotation.
    		startAppAd.showAd();
    		Log.d("Ads", "StartApp show full");
    		loadFull();
    	}
    }
    
    
    /**
     * Reads the banner code and mode and the full code from the element's first matching
     * descendants; each part registers only if its tag is present.
     */
    public class Admob implements NTAd
    {

    	@Override
    	public String getName()
    	{
    		return "Admob";
    	}

    	AdView bannerAd = null;
    	InterstitialAd interstitialAd = null;
    	boolean isTestAdmob = false;
    	
    	public Admob(Element element)
    	{

    		NodeList el;
    		
    		boolean have_banner = false;
    		String bannerCode = "";
    		String bannerMode = "";
    		el = element.getElementsByTagName("banner");
    		if(el != null)
    		{
    			Node n_banner = el.item(0);
    			if(n_banner != null)
    			{
    				have_banner = true;
    				el = ((Element)n_banner).getElementsByTagName("code");
    				bannerCode = el.item(0).getTextContent();
    				el = ((Element)n_banner).getElementsByTagName("mode");
    				bannerMode = el.item(0).getTextContent();
    			}
    		}
    		
    		boolean have_full = false;
    		String fullCode = "";
    		el = element.getElementsByTagName("full");
    		if(el != null)
    		{
    			Node n_full = el.item(0);
    			if(n_full != null)
    			{
    				have_full = true;
    				el = ((Element)n_full).getElementsByTagName("code");
    				fullCode =  el.item(0).getTextContent();
    			}
    		}
    		
    		Log.d("Ads", "Admob:"+have_banner+bannerCode+bannerMode+have_full+fullCode);
    		
    		// The spacer height is computed even without a banner, but only the banner branch uses
    		// it; it is the same 1430/1600 split as StartApp.
    		DisplayMetrics dm = new DisplayMetrics();
			me.getWindowManager().getDefaultDisplay().getMetrics(dm);
    		int screenHeight = dm.heightPixels;
    		int spacerHeightOn1600 = 1430;
    		// empty spacer takes 1430/1600 of the screen height, the banner goes below it
    		int spacerHeight = (int)(screenHeight / 1600.0f * spacerHeightOn1600);
    		
    		if(have_banner)
    		{
    			// The value "test" swaps in the fixed unit id and makes every later request add
    			// this device as a test device.
    			if(bannerCode.compareTo("test")==0)
    			{
    				bannerCode = "YOUR_ADMOB_AD_UNIT_ID";
    				isTestAdmob = true;
    			}
    			
	        	LinearLayout all = new LinearLayout(me);
	        	all.setOrientation(LinearLayout.VERTICAL);
	        	
	        	LinearLayout spacer = new LinearLayout(me);
	        	spacer.setOrientation(LinearLayout.VERTICAL);
	        	spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, spacerHeight));
	        	all.addView(spacer);
	        	
	        	bannerAd = new AdView(me);
	        	bannerAd.setAdSize(AdSize.SMART_BANNER);
	        	bannerAd.setAdUnitId(bannerCode);
	        	all.addView(bannerAd);
	    	
	        	me.addContentView(all, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	        	
	        	// A load failure is forwarded to NTBanners, which switches to the secondary only
	        	// when this provider is not the secondary.
	        	bannerAd.setAdListener(new AdListener() {
	        		@Override
		        	public void onAdLoaded() {
	        			Log.d("Ads", "Admob banner OK");
	        		}
	        		@Override
		        	public void onAdFailedToLoad(int errorCode) {	        			
	        			bannerAd_onFailedToReceiveAd();
	        		}
	        	});
	        	
	        	// When registered as primary, add shows this banner and calls reloadBanner, which
	        	// issues the first request.
	        	NTBanners.getInstance().add(this, bannerMode.compareTo("primary") == 0 ? AdType.Primary : AdType.Secondary);
	        	
	        	Log.d("Ads", "Init ADMOB Banner OK");
    		}
    		
    		if(have_full)
    		{
    			if(fullCode.compareTo("test")==0)
    			{
    				fullCode = "YOUR_ADMOB_AD_UNIT_ID";
    				isTestAdmob = true;
    			}
    			// Must be stored before loadFull, which reads this.fullCode.
    			this.fullCode = fullCode;
    			loadFull();
    			NTFulls.getInstance().add(this);
    			Log.d("Ads", "Init ADMOB Full OK");
    		}
        	
        		
    		
    	}
    	
    	
		String fullCode;
    	
    	void bannerAd_onFailedToReceiveAd()
		{
			NTBanners.getInstance().reloadFail(this);
			Log.d("Ads", "Admob Banner FAIL");
		}
    	
    	/**
    	 * Used both on load failure and on close: it drops the interstitial so readyFull turns
    	 * false, then asks NTFulls to post loadFull, which builds a fresh InterstitialAd.
    	 */
    	private void OnFailedToReceiveAd()
		{
			interstitialAd = null;
			NTFulls.getInstance().helpLoadFull(this);
		}

		@Override
		public void show() {
			if(bannerAd != null)
			{
				bannerAd.setVisibility(View.VISIBLE);
				bannerAd.bringToFront();
				Log.d("Ads", "Admob show");
			}
		}

		@Override
		public void hide() {
			if(bannerAd != null)
			{
				bannerAd.setVisibility(View.INVISIBLE);
				Log.d("Ads", "Admob hide");
			}
		}

		/**
		 * Expects bannerAd to exist, which holds because NTBanners only calls this after the
		 * banner branch registered the provider.
		 */
		@Override
		public void reloadBanner() {
	    	
	    	AdRequest.Builder abuilder = new AdRequest.Builder();
	    	if(isTestAdmob)
	    	{
	    		String android_id = Settings.Secure.getString(me.getContentResolver(), Settings.Secure.ANDROID_ID); 
	    		String deviceId = md5(android_id);
	    		abuilder = abuilder.addTestDevice(deviceId);
	    	}
	    	AdRequest adRequest = abuilder.build();
	    	bannerAd.loadAd(adRequest);
	    	Log.d("Ads", "Admob Banner reloadAd");
		}

		@Override
		public void loadFull()
		{
			// A new InterstitialAd is built on every load, so the listener below always belongs to
			// the current instance.
			interstitialAd = new InterstitialAd(me);
			interstitialAd.setAdUnitId(fullCode);
			interstitialAd.setAdListener(new AdListener() {
	    		@Override
	        	public void onAdLoaded() {
	    			Log.d("Ads", "Admob full get OK");
	        	}
	    		
	    		@Override
	        	public void onAdFailedToLoad(int errorCode) {	        			
	    			Log.d("Ads", "Admob full load ERROR: "+ errorCode);
	    			OnFailedToReceiveAd();
	        	}
	    		
	    		// Closing a shown ad goes through the same path as a failure, which queues the
	    		// next load.
	    		@Override
	        	public void onAdClosed() {	
	    			Log.d("Ads", "Admob full close");
	    			OnFailedToReceiveAd();
	        	}
	    	});
			
			AdRequest.Builder abuilder = new AdRequest.Builder();
	    	if(isTestAdmob)
	    	{
	    		String android_id = Settings.Secure.getString(me.getContentResolver(), Settings.Secure.ANDROID_ID); 
	    		String deviceId = md5(android_id);
	    		abuilder = abuilder.addTestDevice(deviceId);
	    	}
	    	AdRequest adRequest = abuilder.build();
	    	interstitialAd.loadAd(adRequest);
	    	Log.d("Ads", "Admob Full load");
			
		}

		@Override
		public boolean readyFull() 
		{
			// False while a load is in progress or after OnFailedToReceiveAd clears the ad.
			return (interstitialAd != null && interstitialAd.isLoaded());
		}

		@Override
		public void showFull() 
		{
			if(readyFull())
			{
	    		interstitialAd.show();
	    		Log.d("Ads", "Admob Full show");
			}
		}
		
		/**
		 * Returns the MD5 digest of the string's default-charset bytes as uppercase hex, two
		 * characters per byte; if MD5 is unavailable, the result is an empty string.
		 */
		private String md5(String s) {
		    String digest = "";
		    try {
		         MessageDigest md = MessageDigest.getInstance("MD5");
		         md.update(s.getBytes());
		         byte[] messageDigest = md.digest();

		         StringBuffer hexString = new StringBuffer();
		         for (int i=0;i<messageDigest.length;i++) {
		             // Masking with 0xFF makes negative bytes positive. Example: byte -1 gives
		             // "ff", and byte 10 gives "a", which the loop pads to "0a".
		             String h = Integer.toHexString(0xFF & messageDigest[i]);
		             while (h.length() < 2)
		                 h = "0" + h;
		             hexString.append(h);
	         }
	         digest = hexString.toString();
	        
	        } catch (NoSuchAlgorithmException e)  { }
	        
	        // Uppercasing after the join turns "0a" into "0A".
	        return digest.toUpperCase();
		}
    	
    }
    
}
