/*
 * Keeps the whole stock workspace as one JSON document in memory (data) and writes it to the demo
 * file or to a per-account file under home. The mode fields demo, accountKey, token and base
 * decide which file dataPath names and what a remote request sends. startDemo, openAccount
 * (through login or loginToken) or resumeLocal must load data before any other instance method
 * touches it. Each method that changes business records first takes a deep copy of data, then
 * applies the change and persists, and puts the copy back if any step throws. Remote calls only
 * fetch account metadata and sessions, and business record actions are refused before any network
 * call.
 */
package com.rallanor.stockmanagement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Repository {
   /**
    * data stays null until a start, open or resume method loads it. demo starts true, so dataPath
    * names demo.json until an account is opened. persist refuses to write in account mode unless
    * accountKey is 64 lowercase hex characters.
    */
   final Path home; JSONObject data; boolean demo=true, remember=true; String base=""; String token="", accountKey="";
   Repository(Path home) throws Exception{ this.home=home; Files.createDirectories(home); }
   /**
    * Takes alternating key and value arguments, so object("id",1,"name","Cash") gives
    * {"id":1,"name":"Cash"}. A non-String key throws ClassCastException, and an odd argument count
    * reads past the array end.
    */
   static JSONObject object(Object...p){ var o=new JSONObject(); for(int i=0;i<p.length;i+=2) o.put((String)p[i],p[i+1]); return o; }
   /**
    * Uses local time to the second, and the fixed-width pattern makes these strings sort in time
    * order.
    */
   static String now(){ return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }
   /**
    * If the key is missing or holds no array, this returns a new array that is not attached to
    * data, so anything put into it is not stored.
    */
   JSONArray list(String k){ var a=data.optJSONArray(k); return a==null ? new JSONArray() : a; }
   Path dataPath(){ return home.resolve(demo ? "demo.json" : "stock-"+accountKey+".json"); }
   /**
    * Clears the credentials so later requests carry no token. It reuses an existing demo.json, or
    * else the seed sample, and validates before anything is rewritten.
    */
   void startDemo() throws Exception { demo=true; token=""; accountKey=""; data=Files.exists(dataPath())?new JSONObject(Files.readString(dataPath())):seed(); validate(data); FeatureRepository.ensure(this); persist(); }
   /**
    * In account mode, a key that is not 64 hex characters throws before any file is written.
    */
   void persist() throws Exception { if(!demo && !accountKey.matches("[a-f0-9]{64}")) throw new IOException("No valid local account is open."); Store.write(dataPath(),data.toString()); }
   /**
    * Strips trailing slashes, then makes the address end in /index.php. For example, "host/api/"
    * becomes "host/api/index.php" and "host" becomes "host/api/index.php", while an address
    * already ending in /index.php is left unchanged.
    */
   void configureBase(String url){ base=url.trim().replaceAll("/+$",""); if(!base.endsWith("/index.php")) base+=base.endsWith("/api") ? "/index.php" : "/api/index.php"; Net.https(base); }
   /**
    * The denylisted action names throw before Net is called. Any reply whose ok is not true
    * becomes an IOException carrying the server's error text, or "Request failed" if there is
    * none.
    */
   JSONObject request(String action, JSONObject body) throws Exception { if(Arrays.asList("item","transaction","directory","directory_edit","invoice","store_save").contains(action)) throw new IOException("Business records must remain on this device.");
      var res=new JSONObject(Net.request(base+"?action="+action, token, body)); if(!res.optBoolean("ok")) throw new IOException(res.optString("error","Request failed")); return res; }
   /**
    * The token is cleared before the login request, so the request is sent without an old session.
    */
   void login(String api,String u,String p) throws Exception { configureBase(api); token=""; var r=request("login",object("username",u,"password",p)); loginToken(r.getString("token")); }
   /**
    * If the snapshot fetch or opening the account fails, the token is reset to empty so a rejected
    * token is not kept.
    */
   void loginToken(String t) throws Exception { token=t; try{ var account=request("snapshot",null).getJSONObject("data"); openAccount(account); }catch(Exception e){ token=""; throw e; } }
   /**
    * Does nothing in demo mode. Otherwise it reapplies fresh account metadata, which also persists
    * the data.
    */
   void refresh() throws Exception { if(!demo) acceptAccount(request("snapshot",null).getJSONObject("data")); }
   /**
    * Needs local_only to be true and a 64-hex account_key before it leaves demo mode. It then
    * loads that account's existing file, or a fresh empty() document, and merges the metadata in
    * through acceptAccount.
    */
   void openAccount(JSONObject account) throws Exception { var key=account.optString("account_key"); if(!account.optBoolean("local_only") || !key.matches("[a-f0-9]{64}")) throw new IOException("Install the account-only API before using this version."); accountKey=key; demo=false; data=Files.exists(dataPath())?new JSONObject(Files.readString(dataPath())):empty(); validate(data); acceptAccount(account); }
   /**
    * The snapshot must belong to the open account. Each listed metadata key is copied over, and
    * org.json's put with a null value removes the key, so metadata missing from the snapshot is
    * dropped from data. The session is remembered only after persist succeeds.
    */
   void acceptAccount(JSONObject d) throws Exception { if(!d.optBoolean("local_only") || !accountKey.equals(d.optString("account_key"))) throw new IOException("Account mismatch. Sign in again."); for(String key:new String[]{"user","subscription","plans","platform_version","legal","billing_account","backup_frequency","google_client_id","local_only","account_key"}) data.put(key,d.opt(key)); data.put("feature_version",3); FeatureRepository.ensure(this); persist(); if(remember) rememberSession(); }
   /**
    * Stores the account key, token and base together, protected through Secrets, in session.bin.
    */
   void rememberSession() throws Exception { Secrets.save(home.resolve("session.bin"), object("account",accountKey,"token",token,"base",base).toString()); }
   /**
    * Returns false when there is no session file. Otherwise it re-checks the key, normalises base
    * through configureBase, and reloads the account file from disk without any network call.
    */
   boolean resumeLocal() throws Exception { if(!Files.exists(home.resolve("session.bin"))) return false; var s=new JSONObject(Secrets.read(home.resolve("session.bin"))); var account=s.optString("account"); if(!account.matches("[a-f0-9]{64}")) throw new IOException("Invalid remembered account."); accountKey=account; configureBase(s.getString("base")); token=s.getString("token"); demo=false; data=new JSONObject(Files.readString(dataPath())); validate(data); FeatureRepository.ensure(this); persist(); return true; }
   void forgetSession() throws Exception { Files.deleteIfExists(home.resolve("session.bin")); token=""; }
   /**
    * Builds a blank account document with twelve empty record arrays, a Piece unit, catalog
    * defaults, a Cash account and an empty store profile. JSONException is rethrown unchecked, so
    * callers need not declare it.
    */
   static JSONObject empty(){ var d=object("feature_version",3); try{ for(var k:new String[]{"items","transactions","units","categories","suppliers","customers","invoices","purchases","purchase_history","payments","accounts","variants"}) d.put(k,new JSONArray()); d.getJSONArray("units").put(object("id",1,"name","Piece","unit_type","unit")); CatalogDefaults.seed(d); d.getJSONArray("accounts").put(object("id",1,"name","Cash")); d.put("store",object("store_name","My Shop","address","","contact","","email","","gst_number","")); return d; }catch(JSONException e){ throw new IllegalStateException(e); } }
   /**
    * Only business keys are copied, so account metadata and sessions never go into a backup. Keys
    * that are absent are left out, because put with a null value does not add them.
    */
   JSONObject businessBackup() throws Exception { var o=object(); for(var k:new String[]{"items","transactions","units","categories","suppliers","customers","invoices","purchases","purchase_history","payments","accounts","variants","store","catalog_defaults_version"}) o.put(k,data.opt(k)); return o; }
   /**
    * catalog_defaults_version is removed when the backup lacks it, because the copy loop only
    * overwrites keys that b contains. Other keys that b lacks keep their current values.
    */
   void restoreBusiness(JSONObject b) throws Exception { validate(b); var old=new JSONObject(data.toString()); try{ if(!b.has("catalog_defaults_version")) data.remove("catalog_defaults_version"); for(var k:new String[]{"items","transactions","units","categories","suppliers","customers","invoices","purchases","purchase_history","payments","accounts","variants","store","catalog_defaults_version"}) if(b.has(k)) data.put(k,b.get(k)); FeatureRepository.ensure(this); persist(); }catch(Exception e){ data=old; throw e; } }
   void saveItem(JSONObject item) throws Exception { saveItems(new JSONArray().put(item)); }
   // Items are saved from copies; on success the stored values are copied back into the caller's objects.
   void saveItems(JSONArray items) throws Exception { if(items.length()==0 || items.length()>100) throw new IllegalArgumentException("Save 1–100 item combinations at a time."); var old=new JSONObject(data.toString()); var snapshots=new JSONArray(items.toString()); try{ for(int i=0;i<snapshots.length();i++) putItem(snapshots.getJSONObject(i)); persist(); }catch(Exception e){ data=old; throw e; } for(int i=0;i<snapshots.length();i++){ var target=items.getJSONObject(i); var saved=snapshots.getJSONObject(i); for(var key:saved.keySet()) target.put(key,saved.get(key)); } }
   /**
    * An id of 0 means a new item. One pass records the matching index and the highest id, and it
    * rejects a code that matches another item ignoring case, or an identical variant signature
    * within the same variant_group. An edit keeps the stored stock, so stock changes only go
    * through transact. A new item gets max+1 (ids 1, 2 and 5 give 6), and an opening stock above
    * zero is logged as an Adjustment.
    */
   private void putItem(JSONObject item) throws Exception { var a=list("items"); ItemBarcodes.prepare(a,item); Variants.prepareItem(this,item); int id=item.optInt("id"), found=-1, max=0; var group=item.optString("variant_group"); for(int i=0;i<a.length();i++){ var old=a.getJSONObject(i); max=Math.max(max,old.getInt("id")); if(old.getInt("id")==id) found=i; if(!item.optString("code").isEmpty() && old.optString("code").equalsIgnoreCase(item.optString("code")) && old.getInt("id")!=id) throw new IllegalArgumentException("This item code already exists."); if(!group.isEmpty() && group.equals(old.optString("variant_group")) && old.optInt("id")!=id && Variants.signature(item.getJSONArray("variants")).equals(Variants.signature(old.optJSONArray("variants")==null?new JSONArray():old.getJSONArray("variants")))) throw new IllegalArgumentException("This variant combination already exists for the item."); } if(id!=0 && found<0) throw new IllegalArgumentException("Item no longer exists."); if(found>=0){ item.put("stock",a.getJSONObject(found).getDouble("stock")); a.put(found,item); } else { item.put("id",max+1); a.put(item); if(item.optDouble("stock")>0) addHistory(item,"Adjustment",item.getDouble("stock"),0,"Opening stock"); } }
   /**
    * A sale becomes a one-line non-GST invoice with zero charges and no payment. Other types find
    * the item, let StockRules.balance work out the new stock, and record the difference rather
    * than the entered quantity. A purchase_id is the purchase count plus one, so three purchases
    * give 4.
    */
   void transact(JSONObject tx) throws Exception { if(tx.optString("type").equals("Sales")) { FeatureRepository.invoice(this,object("id",0,"request_id",tx.optString("request_id"),"customer_id",tx.optInt("party_id"),"date",now(),"gst_type","non-gst","lines",new JSONArray().put(object("material_id",tx.optInt("item_id"),"quantity",tx.optDouble("quantity"),"rate",tx.optDouble("rate"),"gst_percentage",0)),"labor_charge",0,"service_charge",0,"discount",0,"remark",tx.optString("note"),"vehicle_details","","payment_amount",0)); return; } var old=new JSONObject(data.toString()); try{ JSONObject item=null; for(int i=0;i<list("items").length();i++) if(list("items").getJSONObject(i).getInt("id")==tx.getInt("item_id")) item=list("items").getJSONObject(i); if(item==null) throw new IllegalArgumentException("Item no longer exists."); double before=item.getDouble("stock"),qty=tx.getDouble("quantity"); var type=tx.getString("type"); double after=StockRules.balance(before,qty,type), delta=after-before; if(delta==0) throw new IllegalArgumentException("Stock is already equal to the counted quantity."); if(tx.optDouble("rate")*qty > 99_999_999.99) throw new IllegalArgumentException("Total exceeds the supported limit."); item.put("stock",after); addHistory(item,type,delta,tx.optDouble("rate")*qty,tx.optString("note")); if(type.equals("Purchase")){ FeatureRepository.ensure(this); int purchase=list("purchases").length()+1; list("purchases").put(object("purchase_id",purchase,"supplier_id",tx.optInt("party_id"),"date",now(),"total_value",InvoiceMath.line(qty,tx.optDouble("rate")))); list("purchase_history").put(object("purchase_id",purchase,"supplier_id",tx.optInt("party_id"),"date",now(),"material_id",item.optInt("id"),"name",Variants.displayName(item),"quantity",qty,"rate",tx.optDouble("rate"),"subtotal",InvoiceMath.line(qty,tx.optDouble("rate")))); } persist(); }catch(Exception e){ data=old; throw e; } }
   /**
    * History is kept newest first. The new id is the larger of the clock and the first entry's id
    * plus one, so a first id of 501 with a clock reading of 400 gives 502, and ids keep rising
    * even within one millisecond.
    */
   void addHistory(JSONObject item,String type,double qty,double total,String note) throws JSONException { var old=list("transactions"); var a=new JSONArray().put(object("id",Math.max(System.currentTimeMillis(),old.isEmpty()?0:old.getJSONObject(0).optLong("id")+1),"item_id",item.getInt("id"),"name",Variants.displayName(item),"type",type,"quantity",qty,"total",total,"date",now(),"note",note)); for(int i=0;i<old.length();i++) a.put(old.get(i)); data.put("transactions",a); }
   /**
    * The new id is one above the highest id in that table, so an empty table starts at 1.
    */
   void addDirectory(String table,String name,String contact,String email) throws Exception{ var old=new JSONObject(data.toString()); try{ var a=list(table); int id=0; for(int i=0;i<a.length();i++) id=Math.max(id,a.getJSONObject(i).optInt("id")); a.put(object("id",id+1,"name",name,"contact",contact,"email",email,"created_at",now())); persist(); }catch(Exception e){ data=old; throw e; } }
   /**
    * The six core arrays must exist. Item ids must be positive and unique and names non-blank.
    * Stock, purchase, sale and threshold must be present and accepted by StockRules, otherwise the
    * parse or lookup throws.
    */
   static void validate(JSONObject d) throws Exception { for(var k:new String[]{"items","transactions","units","categories","suppliers","customers"}) if(!(d.opt(k) instanceof JSONArray)) throw new IOException("Invalid backup: missing " + k); Variants.validate(d); Set<Integer> ids=new HashSet<>(); var a=d.getJSONArray("items"); for(int i=0;i<a.length();i++){ var it=a.getJSONObject(i); if(it.getInt("id")<=0 || !ids.add(it.getInt("id")) || it.getString("name").trim().isEmpty()) throw new IOException("Invalid item in backup."); StockRules.storedStock(it.get("stock").toString()); for(var k:new String[]{"purchase","sale","threshold"}) StockRules.decimal(it.get(k).toString(),k); } }
   /**
    * Six sample items with ids 1–6 and codes PP001–PP006. Transaction ids run 3, 2, 1, matching
    * the newest-first order that addHistory keeps.
    */
   static JSONObject seed(){ var items=new JSONArray(); var names=new String[]{"170 GSM Gloss Paper","A4 Premium Paper","Matt Lamination Roll","Canon Black Toner","Vinyl Sticker Sheet","300 GSM Art Card"}; double[] p=new double[]{2.10,0.60,450,1800,12,3.60}, s=new double[]{8,1,650,2400,25,10}, st=new double[]{332,500,4,0,48,1500}; for(int i=0;i<names.length;i++) items.put(object("id",i+1,"name",names[i],"code","PP00"+(i+1),"category",i==3?2:1,"unit",i==2?2:1,"purchase",p[i],"sale",s[i],"stock",st[i],"threshold",10,"description","Sample item — demo data","image","")); var transactions=new JSONArray(); transactions.put(object("id",3,"item_id",1,"name",names[0],"type","Purchase","quantity",100,"total",210,"date",now(),"note","Demo purchase")); transactions.put(object("id",2,"item_id",2,"name",names[1],"type","Sales","quantity",-50,"total",50,"date",now(),"note","Demo sale")); transactions.put(object("id",1,"item_id",3,"name",names[2],"type","Adjustment","quantity",-1,"total",0,"date",now(),"note","Stock count")); return object("items",items,"transactions",transactions,"units",new JSONArray().put(object("id",1,"name","Sheet")).put(object("id",2,"name","Roll")),"categories",new JSONArray().put(object("id",1,"name","Paper & supplies")).put(object("id",2,"name","Printing essentials")),"suppliers",new JSONArray().put(object("id",1,"name","Sample Paper Supplier","contact","")),"customers",new JSONArray().put(object("id",1,"name","Sample Print Studio","contact","")),"user",object("name","Demo workspace","role","Local demo")); }
}
