package org.sytavik.wbpalmstar.plugin.uexFileUpload;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.engine.ExampleHost;
import org.sytavik.wbpalmstar.engine.ExampleHost.Page;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.EditActivity;

import java.util.List;

import stubs.server.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.sytavik.wbpalmstar.engine.ExampleHost.tap;
import static org.sytavik.wbpalmstar.engine.ExampleHost.tapItem;
import static org.sytavik.wbpalmstar.engine.ExampleHost.top;
import static org.sytavik.wbpalmstar.engine.ExampleHost.until;

/**
 * Reordering and deleting the class annexes that the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTest {

    private static final String DISMISS = "javascript:if(uexFileUpload.dismissEditClassAnnexController)"
            + "{uexFileUpload.dismissEditClassAnnexController('');}";
    private Page page;
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        page = ExampleHost.startPage();
        server = ExampleHost.startServer();
        StringBuilder items = new StringBuilder();
        for (String name : new String[]{"a", "b", "c"}) {
            items.append(items.length() == 0 ? "[" : ",").append("{\"classId\":\"c1\",\"bType\":\"20\",\"fileType\":40,"
                    + "\"format\":\"jpg\",\"name\":\"").append(name).append(".jpg\",\"url\":\"").append(server.getAddress())
                    .append("/files/").append(name).append(".jpg\"}");
        }
        String annexList = Fixtures.post(server, "/api/class/annex/save", items + "]").replaceAll(".*\"body\":", "");
        ExampleHost.call(ExampleHost.plugin("uexFileUpload", page), "editClassAnnex", "{\"token\":\"t\",\"host\":\""
                + server.getAddress() + "\",\"classId\":\"c1\",\"annexList\":" + annexList.substring(0, annexList.length() - 1) + "}");
        assertTrue(top() instanceof EditActivity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (JsonObject annex : server.annexes("c1")) {
            names.append(annex.get("attenName").getAsString().charAt(0)).append(annex.get("order").getAsString());
        }
        return names.toString();
    }

    @Test
    public void aDraggedTileIsSavedInItsNewOrder() throws Exception {
        ExampleHost.drag(0, 2);
        tap("tv_save");
        until(() -> page.callbacks.contains(DISMISS));
        assertEquals("b1c2a3", names());
        assertTrue(top() == page.activity);
    }

    @Test
    public void aSwipedTileLeavesOnlyTheLocalList() throws Exception {
        ExampleHost.swipe(1);
        assertEquals(2, ((RecyclerView) top().findViewById(EUExUtil.getResIdID("recycler_view"))).getAdapter().getItemCount());
        assertEquals("a1b2c3", names());
    }

    @Test
    public void checkedTilesAreDeletedAndBackTellsThePage() throws Exception {
        tapItem(0);
        tapItem(2);
        TextView delete = top().findViewById(EUExUtil.getResIdID("tv_del"));
        assertEquals("删除(2)", delete.getText().toString());
        tap("tv_del");
        tap("删除");
        until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("b2", names());
        assertEquals(1, ((RecyclerView) top().findViewById(EUExUtil.getResIdID("recycler_view"))).getAdapter().getItemCount());
        assertTrue(page.callbacks.isEmpty());
        top().onBackPressed();
        ExampleHost.settle();
        assertEquals(List.of(DISMISS), page.callbacks);
    }

    @Test
    public void deletingEverythingDisablesSave() throws Exception {
        tapItem(0);
        tapItem(1);
        tapItem(2);
        tap("tv_del");
        tap("删除");
        until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.annexes("c1").isEmpty());
        assertFalse(top().findViewById(EUExUtil.getResIdID("tv_save")).isEnabled());
    }

    @Test
    public void aRefusedSaveKeepsTheScreen() throws Exception {
        server.stop();
        tap("tv_save");
        until(() -> "编辑失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top() instanceof EditActivity);
        assertTrue(page.callbacks.isEmpty());
    }
}
