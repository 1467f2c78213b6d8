/*
 * Checks three rules without any screen: a TempleMarker keeps its position and text fields through
 * a Parcel round trip but loses its hue, the radius is 5 km until one is chosen and turns km into
 * metres for the map, and a failed zip download reports the exception and leaves the stored
 * dataver as it was.
 */
package com.cybero.rsunda12.templenavigator;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import android.os.Parcel;

import com.cybero.rsunda12.templenavigator.model.Flyer;
import com.cybero.rsunda12.templenavigator.model.TempleMarker;
import com.cybero.rsunda12.templenavigator.utilities.DataCallback;
import com.cybero.rsunda12.templenavigator.utilities.DownloadZipfile;

import org.junit.Test;
import org.mockito.ArgumentMatchers;

public class RulesTest extends AppTestBase {

    @Test
    public void templeMarkerParcelKeepsAllButItsHue() {
        TempleMarker marker = new TempleMarker(120f, 13.0339, 80.2698, "Kapaleeshwarar_Temple",
                "Kapaleeshwarar Temple", "Mylapore, Chennai", "drv_kapali");
        Parcel parcel = Parcel.obtain();
        marker.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        TempleMarker copy = TempleMarker.CREATOR.createFromParcel(parcel);
        assertEquals(marker.getPosition(), copy.getPosition());
        assertEquals("Kapaleeshwarar_Temple|Kapaleeshwarar Temple|Mylapore, Chennai|drv_kapali",
                String.join("|", copy.getID(), copy.getTitle(), copy.getSnippet(), copy.getImgsource()));
        // The 120 hue written in is not carried, so the copy reads 0.
        assertEquals(0f, copy.getIcon(), 0f);
    }

    @Test
    public void radiusIsFiveKmUntilChosenAndMetresForTheMap() {
        assertEquals("5 km", utils.getRadiusForDisplay());
        assertEquals(5000.0, utils.getRadiusForMap(), 0);
        utils.setPreference("radius", "75");
        assertEquals("75 km", utils.getRadiusForDisplay());
        assertEquals(75000.0, utils.getRadiusForMap(), 0);
    }

    @Test
    public void failedDownloadReportsAndKeepsTheOldDataVersion() {
        utils.setPreference("dataver", "old");
        DataCallback callback = mock(DataCallback.class);
        new DownloadZipfile(app, "new", callback, new Flyer()).execute(SERVER + "missing.zip");
        // Waits for any callback at all, since onPostExecute runs on the main looper only after
        // the download thread ends.
        waitFor(() -> !mockingDetails(callback).getInvocations().isEmpty());
        // The stub answers missing.zip with an error status, which URL.openStream raises as
        // FileNotFoundException, and e.toString() carries that class name.
        verify(callback).onFail(contains("FileNotFoundException"));
        verify(callback, never()).onSuccess(ArgumentMatchers.<Flyer>any());
        assertEquals("old", utils.getPreference("dataver"));
    }
}
