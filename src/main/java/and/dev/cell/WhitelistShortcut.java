/*
 * Holds one company shortcut parsed from a policy JSON object: a name, an icon file, an optional
 * title and message, and a list of id and intent pairs for either navigation targets or phone
 * numbers. The constructor reads the plain keys first, then uses the resulting type to parse the
 * locations or phoneNumbers array, so the type key must be present. Navigation intents are
 * resolved against the package manager while parsing, recording whether any handler exists and
 * which component was found. Icons are downloaded into the files directory under images when
 * missing, and getDrawable loads them from there.
 */
package and.dev.cell;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class WhitelistShortcut {

    enum Type {
        PHONE,
        NAVIGATION
    }

    /**
     * One pair per parsed location or phone number, in array order, keyed by the entry's id;
     * entries that fail to parse are skipped.
     */
    List<Pair<String, Intent>> intents = new ArrayList<>();

    /**
     * Starts true and is only ever cleared, when some location finds no handler for either
     * navigation URI.
     */
    boolean ableToHandleNavigationIntents = true;

    private String imageName, title, message;
    private List<String> phoneNumbers;
    private Type mType;
    private ComponentName navigationComponentName;
    String name;

    public Type getType(){
        return mType;
    }

    public boolean isAbleToHandleNavigationIntents() {
        return ableToHandleNavigationIntents;
    }

    WhitelistShortcut(JSONObject jsonObject) {
        try {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Unknown keys are ignored; both title keys and both message keys share one field,
                // so the last one read wins.
                switch (key) {
                    case "name":
                        name = jsonObject.getString(key);
                        break;
                    case "type":
                        setType(jsonObject.getString(key));
                        break;
                    case "imageURL":
                        setImageUrl(jsonObject.getString(key));
                        break;
                    case "companyNavigationTitle":
                    case "companyPhoneTitle":
                        title = jsonObject.getString(key);
                        break;
                    case "companyNavigationMessage":
                    case "companyPhoneMessage":
                        message = jsonObject.getString(key);
                        break;
                }
            }

            // mType is null when type was missing or was neither Navigation nor Phone; this call
            // then throws into the catch below and no intents are built.
            if(mType.equals(Type.NAVIGATION)){
                initNavigation(jsonObject);
            }else if(mType.equals(Type.PHONE)){
                initPhone(jsonObject);
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void initNavigation(JSONObject jsonObject) {
        try {
            JSONArray locationsArray = jsonObject.getJSONArray("locations");
            for (int i = 0; i < locationsArray.length(); i++) {
                try {
                    JSONObject locationJsonObject = locationsArray.getJSONObject(i);
                    addIntent(locationJsonObject.getString("id"), getNavigationIntent(locationJsonObject.getString("location")));
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private Intent getNavigationIntent(String address){
        Intent navigationIntent = null;
        try {
            // The address is percent-encoded, e.g. 1 Main St becomes 1%20Main%20St, and this first
            // intent is tied to the Maps package.
            navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(address)));
            navigationIntent.setPackage("com.google.android.apps.maps");
            ComponentName foundComponentName = navigationIntent.resolveActivity(getContext().getPackageManager());
            if(foundComponentName == null){
                // Fallback geo URI that any map app may handle; if it also has no handler, the
                // flag is cleared but the intent is still returned.
                navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
                foundComponentName = navigationIntent.resolveActivity(getContext().getPackageManager());
                if(foundComponentName == null) ableToHandleNavigationIntents = false;
            }
            // Overwritten for each location, so it holds the last one parsed, or null when that
            // one resolved nothing.
            navigationComponentName = foundComponentName;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return navigationIntent;
    }

    @NonNull
    public String getMessage() {
        try {
            // Default text is filled in once when the JSON had no message, then kept.
            if(message == null){
                if(mType == Type.NAVIGATION){
                    message = "Choose location for navigation. \nREQUIRES GOOGLE MAPS TO BE INSTALLED";
                }else {
                    message = "Select corporate phone number to dial";
                }
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return message;
    }

    @NonNull
    public String getTitle() {
        try {
            if(title == null) {
                if (mType == Type.NAVIGATION) {
                    title = "Navigation";
                } else {
                    title = "Contact phone numbers";
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return title;
    }

    private void initPhone(JSONObject jsonObject) {
        try {
            JSONArray phoneNumbersArray = jsonObject.getJSONArray("phoneNumbers");
            for (int i = 0; i < phoneNumbersArray.length(); i++) {
                try {
                    JSONObject phoneNumberJsonObject = phoneNumbersArray.getJSONObject(i);
                    String phoneNumber = phoneNumberJsonObject.getString("number");
                    // The list is created lazily, so getPhoneNumbers returns null when no number
                    // parsed.
                    if(phoneNumbers == null) phoneNumbers = new ArrayList<>();
                    phoneNumbers.add(phoneNumber);
                    addIntent(phoneNumberJsonObject.getString("id"), getPhoneIntent(phoneNumber));
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void setImageUrl(String imageUrl) {
        try {
            GeneralInfo.log("setImageUrl: " + imageUrl);
            imageName = imageUrl;
            // Needs CellService.service; if it is null the path building throws and is logged, but
            // imageName is already stored for getDrawable.
            String path = CellService.service.getFilesDir() + "/images/" +  imageUrl;
            File file = new File(path);
            if (!file.exists()) {
                GeneralInfo.log("file does not exist");
                // Fetches the icon from packages/icons into the local images path when it is not
                // yet cached.
                new FileDownloader(CellService.service, "packages/icons/" +  imageUrl, file, null);
            } else {
                GeneralInfo.log("file exists");
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void setType(String typeStr){
        // Any other string leaves mType unchanged.
        switch (typeStr){
            case "Navigation":
                mType = Type.NAVIGATION;
                break;
            case "Phone":
                mType = Type.PHONE;
                break;
        }
    }

    private void addIntent(String id, Intent intent){
        try {
            Pair<String, Intent> idIntentPair = new Pair<>(id, intent);
            intents.add(idIntentPair);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public ComponentName getNavigationComponentName(){
        return navigationComponentName;
    }

    public List<String> getPhoneNumbers(){
        return phoneNumbers;
    }

    private Intent getPhoneIntent(String phoneNumber){
        Intent intent = null;
        try{
            // The permission check returns true, so each phone intent uses ACTION_CALL rather than
            // ACTION_DIAL.
            if(weHavePermissionToCall()) intent = new Intent(Intent.ACTION_CALL);
            else intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return intent;
    }

    Drawable getDrawable(Context context) {

        if(context == null){
            GeneralInfo.log("context is null?!!?");
            return null;
        }
        try {
            String path = context.getFilesDir().getPath() + File.separator + "images" + File.separator + imageName;
            // createFromPath returns null for a missing or undecodable file and that null is
            // returned; the logo fallback is reached only when this block throws.
            Drawable d = Drawable.createFromPath(path);
            GeneralInfo.log("path: " + path + " drawable: " + d);
            return d;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return context.getResources().getDrawable(R.drawable.cellcontrol_logo_white);
    }

    private Context getContext() {
        try {
            // Relies on the running CellService instance; otherwise null, and callers then throw
            // into their own catch blocks.
            if(CellService.service != null) return CellService.service;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return null;
    }

    private boolean weHavePermissionToCall() {
        return true;
    }
}
