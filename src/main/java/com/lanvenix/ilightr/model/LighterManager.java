/*
 * Builds the list of lighter cases from case packs, picks the one the user selected and fetches
 * newer packs over HTTP. reset() first collects packs: the built-in default plus each zip on
 * external storage that holds a manifest named after the zip. It then parses each pack's XML
 * manifest into Lighter objects, in pack order. getLighter() chooses from that list by the name
 * stored in Preferences. checkForUpdate() compares a remote listing against the scanned packs'
 * revisions, and update() downloads the listed zips into the folder the scan reads, then calls
 * reset() so they load.
 */
package com.lanvenix.ilightr.model;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.lanvenix.ilightr.iLightr;
import com.lanvenix.ilightr.prefs.Preferences;
import com.lanvenix.ilightr.util.EnvironmentUtil;
import com.lanvenix.ilightr.util.URIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LighterManager implements Serializable {
  /**
   * Lighters from every pack, in pack order and then manifest order; loadPackages clears and
   * refills it.
   */
  private ArrayList<Lighter> lighters;
  /**
   * Filled by scanPackages and read by loadPackages and packageForName, so it always reflects the
   * last scan.
   */
  private ArrayList<CasePackage> packages = new ArrayList<CasePackage>();
  /**
   * Both instance() and the constructor assign this, so the most recently constructed manager is
   * the one instance() returns.
   */
  public static LighterManager instance;
  private Context context;
  private Preferences preferences;
  public static final String TAG = "LighterManager"; 
  
  /**
   * Lazily creates the shared manager from the application and preference singletons; synchronized
   * so two threads entering here together do not each construct one.
   */
  public static synchronized LighterManager instance() {
    if (instance == null) {
      instance = new LighterManager(iLightr.instance, Preferences.instance);
    }
    
    return instance;
  }
  
  public LighterManager(Context context, Preferences preferences) {
    instance = this;
    lighters = new ArrayList<Lighter>();
    this.context = context;
    this.preferences = preferences;
    
    // Construction runs the full scan and parse on the calling thread, reading external storage
    // and every manifest before it returns.
    reset();
  }
  
  /**
   * The order matters: loadPackages walks the list that scanPackages has just rebuilt, so calling
   * it alone would reload a stale pack list.
   */
  public void reset() {
    scanPackages();
    loadPackages();    
  }
  
  private void scanPackages() {
    packages.clear();
    
    //default case pack is always present
    packages.add(new CasePackage(context, "res:xml/lighter_pack_default"));
    
    // Without external storage the exception below is swallowed and only the default pack remains.
    try {
      //list all zip files found on ext storage
      File home = new File(EnvironmentUtil.getExternalStoragePath());
      String[] files = home.list();
      // null when the folder can't be read; only the default pack is there then
      if (files == null)
        return;
      
      for (String path : files) {
        // The suffix check ignores case but the name keeps it, so "Gold.ZIP" gives the name "Gold"
        // and looks for the entry "Gold.xml".
        if (path.toLowerCase().endsWith(".zip")) {
          String name = path.substring(0, path.length() - 4);
          
          //check in the zip for a manifest file with same name as zip and .xml extension
          try {
            ZipFile zip = new ZipFile(home.getPath() + File.separator + path);
            String manifestFile = name + ".xml";
            ZipEntry manifestEntry = zip.getEntry(manifestFile);
            
            if (manifestEntry != null) {
              String pathBase = "file://" + home.getPath() + File.separator + path + "!";
              String manifestLocation = pathBase + manifestFile;
              packages.add(new CasePackage(context, manifestLocation, pathBase));
            }
            zip.close();
          }
          catch (IOException e) {
            // A broken archive is logged and skipped, and the scan moves on to the next file.
            Log.e(TAG, "error processing archive: " + path, e);
          }
        }
      }
    }
    catch (EnvironmentUtil.NoExternalStorageException e) {
    }
    
  }
  
  private void loadPackages() {
    lighters.clear();
    
    //application lighters always first
    for (CasePackage pack : packages) {
      // openUri returns either a stream, which is parsed and closed here, or an XmlPullParser,
      // which is used directly; any other result, null included, skips the pack.
      Object manifest = URIUtil.openUri(context, pack.getManifestLocation());
  
      if (manifest instanceof InputStream) {
        InputStream is = (InputStream) manifest;

        try {
          try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new InputStreamReader(is));
            parsePackage(parser, pack.getPathBase());
          }
          finally {
            // Closing in finally releases the stream even when parsing throws; the error is then
            // logged and the next pack is tried.
            is.close();
          }
        } catch (XmlPullParserException e) {
          Log.e(TAG, "error", e);
        } catch (IOException e) {
          Log.e(TAG, "error", e);
        }
      }
      else if (manifest instanceof XmlPullParser) {
        XmlPullParser parser = (XmlPullParser) manifest;
        parsePackage(parser, pack.getPathBase());
      }
    }
  }
  
  private void parsePackage(XmlPullParser parser, String pathBase) {
    try {
      // Walks every event up to END_DOCUMENT; only start tags named Lighter create objects, so
      // other elements and nesting are ignored.
      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        
        //start tag
        if (eventType == XmlPullParser.START_TAG) {

          if (parser.getName().equals("Lighter")) {
            //create new lighter object, fill in properties from attrs
            
            Lighter lighter = new Lighter(context);
            lighter.name = parser.getAttributeValue(null, "name");
            // Relative image names are resolved against this pack's pathBase.
            lighter.selectorImage = parseUri(parser.getAttributeValue(null, "selectorImage"), pathBase);
          
            lighter.bodyImage = parseUri(parser.getAttributeValue(null, "bodyImage"), pathBase);
            lighter.lidImage = parseUri(parser.getAttributeValue(null, "lidImage"), pathBase);
            lighter.sparkerImage = parseUri(parser.getAttributeValue(null, "sparkerImage"), pathBase);
            
            lighter.sparkerHighlightImage = parseUri(parser.getAttributeValue(null, "sparkerHighlightImage"), pathBase);            
            lighter.springImage = parseUri(parser.getAttributeValue(null, "springImage"), pathBase);
            lighter.sparkImage = parseUri(parser.getAttributeValue(null, "sparkImage"), pathBase);
            
            // Positions are "x,y" pairs; a missing attribute, or one without a comma, leaves the
            // field null.
            lighter.bodyPosition = parsePoint(parser.getAttributeValue(null, "bodyPosition"));
            lighter.lidPosition = parsePoint(parser.getAttributeValue(null, "lidPosition"));
            lighter.lidPivotOffset = parsePoint(parser.getAttributeValue(null, "lidPivotOffset"));
            lighter.sparkerPosition = parsePoint(parser.getAttributeValue(null, "sparkerPosition"));
            lighter.springPosition = parsePoint(parser.getAttributeValue(null, "springPosition"));
            lighter.springPivotOffset = parsePoint(parser.getAttributeValue(null, "springPivotOffset"));
            lighter.sparksEmissionPos = parsePoint(parser.getAttributeValue(null, "sparksEmissionPosition"));
            // sparksEmissionAngle is required: a missing or non-integer value makes parseInt throw
            // NumberFormatException, which neither catch below handles, so it propagates out of
            // reset().
            lighter.sparksEmissionAngle =  Integer.parseInt(parser.getAttributeValue(null, "sparksEmissionAngle"));
                        
            lighters.add(lighter);
          }
        }
        
        eventType = parser.next();
      }
    } catch (XmlPullParserException e) {
      // An XML error ends this pack early, and the lighters added before it stay in the list.
      Log.e(TAG, "parsePackage", e);
    } catch (IOException e) {
      Log.e(TAG, "parsePackage", e);
    }
  }
  
  private String parseUri(String uri, String pathBase) {
    // an image the manifest leaves out stays null
    if (uri == null || uri.indexOf(':') != -1)
      return uri;
    
    return pathBase + uri;
  }
  
  /**
   * Splits at the first comma, so "12.5,40" gives (12.5, 40); without a comma the result is null,
   * and non-numeric parts throw NumberFormatException.
   */
  private PointF parsePoint(String s) {
    PointF point = null;
    
    if (s != null) {
      int comma = s.indexOf(",");

      if (comma > -1) {
        float x = Float.parseFloat(s.substring(0, comma));
        float y = Float.parseFloat(s.substring(comma + 1));
        
        point = new PointF(x, y);
      }
    }
    
    return point;
  }
  
  /**
   * Returns the field itself, not a copy, and reset() clears and refills it in place.
   */
  public ArrayList<Lighter> getLighters() {
    return lighters;
  }
  
  /**
   * Falls back to the first loaded lighter, so at least one must exist or get(0) throws. The loop
   * does not break, so if several lighters share the selected name the last one wins. The chosen
   * lighter is reset before it is handed out.
   */
  public Lighter getLighter() {
    Lighter returnLighter = lighters.get(0); //default
    String caseName = preferences.getSelectedCaseName();
    
    if (caseName != null) {
      for (Lighter l : lighters) {
        if (l.name.equals(caseName))
          returnLighter = l;
      }
    }
    
    returnLighter.reset();
    return returnLighter;
  }

  public ArrayList<String> checkForUpdate() throws IOException { 
    //return list of urls to files to (re)download
    //compare packages on the device to listed packages in the update-manifest file
    //return list of urls to out-of-date packages
    DefaultHttpClient httpClient = new DefaultHttpClient();
    HttpGet httpGet = new HttpGet(iLightr.instance.getCaseUpdateUrl());
    HttpResponse response = httpClient.execute(httpGet);
    
    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
      ArrayList<String> updateUrls = new ArrayList<String>();
      InputStream is = response.getEntity().getContent();
      BufferedReader input = new BufferedReader(new InputStreamReader(is));

      try {
        for (String s = input.readLine(); s != null; s = input.readLine()) {
          s = s.trim();

          // Blank lines and lines starting with '#' are skipped; the others read
          // name,revision,url. For "gold,3,..." the URL is listed when no scanned pack is named
          // gold or the scanned one's revision is below 3.
          if (s.length() > 0 && s.charAt(0) != '#') {
            String[] parts = s.split(",");
            
            String packageName = parts[0];
            // Fewer than three fields throws ArrayIndexOutOfBoundsException and a bad revision
            // throws NumberFormatException; either one aborts the whole check.
            int updateRevision = Integer.parseInt(parts[1]);
            String updateUrl = parts[2];
            CasePackage existingPackage = packageForName(packageName);
            
            if (existingPackage == null || existingPackage.getRevision() < updateRevision)
              updateUrls.add(updateUrl);
          }
        }
      }
      finally {
        // Closing the reader also closes the response stream beneath it.
        input.close();
      }
      
      return updateUrls;
    }

    // A non-200 status gives null rather than an empty list, so callers must tell the two apart.
    return null;
  }
  
  /**
   * Linear search over the last scan's packs; the first name match wins.
   */
  private CasePackage packageForName(String name) {
    for (CasePackage pack : packages) {
      if (pack.getName().equals(name)) {
        return pack;
      }
    }
    
    return null;
  }
  
  public boolean update(List<String> updateUrls) {
    //download files at each url
    //save files into the external storage dir
    //reload packages
    try {
      DefaultHttpClient httpClient = new DefaultHttpClient();
      
      for (String updateUrl : updateUrls) {
        // The saved name is the text after the last '/', so a URL ending in /packs/gold.zip is
        // saved as gold.zip, which scanPackages then finds by its .zip suffix.
        String fileName = updateUrl.substring(updateUrl.lastIndexOf('/') + 1);
        HttpGet httpGet = new HttpGet(updateUrl);
        
        try {
          HttpResponse response = httpClient.execute(httpGet);
          
          if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            FileOutputStream fos = null;

            try {
              fos = new FileOutputStream(EnvironmentUtil.getExternalStoragePath() + fileName);
              
              byte[] buff = new byte[16384];
              int bytesRead = -1;
              
              // Copies in 16 KB chunks until read returns -1.
              while ((bytesRead = is.read(buff)) > -1) {
                fos.write(buff, 0, bytesRead); 
              }
            }
            catch (EnvironmentUtil.NoExternalStorageException e) {
              // Missing storage, a non-200 status or an I/O error ends the whole loop at once:
              // later URLs are not fetched, and files already written stay.
              return false;
            }
            finally {
              if (is != null)
                is.close();
              
              if (fos != null)
                fos.close();
            }
          }
          else {
            return false;
          }
        }
        catch (IOException e) {
          Log.e(TAG, "error in update", e);
          
          return false;
        }
      }
    }
    finally {
      // reset() runs on every exit, the early false returns included, so packs downloaded so far
      // are picked up.
      reset();
    }
    
    return true;
  }

}
