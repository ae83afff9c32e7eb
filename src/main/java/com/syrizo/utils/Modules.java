/*
 * Keeps a fixed catalogue of the app's function modules, each a map with Type, Name, Image and
 * Class, and turns the comma-separated module setting into launcher items. adapter picks the
 * entries whose Type or Name appears in the setting and returns Image/Text maps for display.
 * getClassByName later maps a chosen item's Text back to its Activity class through the Name key,
 * and since every Name in the catalogue is distinct, a Name finds exactly one entry.
 */
package com.syrizo.utils;

import com.syrizo.dz.BsInActivity;
import com.syrizo.dz.BsOutActivity;
import com.syrizo.dz.DpCruiseActivity;
import com.syrizo.dz.PkbarActivity;
import com.syrizo.dz.PkboxActivity;
import com.syrizo.dz.QpInActivity;
import com.syrizo.dz.QpOutActivity;
import com.syrizo.wms.CbInActivity;
import com.syrizo.wms.CbOutActivity;
import com.syrizo.wms.CountActivity;
import com.syrizo.wms.CountSnActivity;
import com.syrizo.wms.DeoutActivity;
import com.syrizo.wms.InboundActivity;
import com.syrizo.wms.InfoActivity;
import com.syrizo.wms.InventoryActivity;
import com.syrizo.wms.MoveActivity;
import com.syrizo.wms.OutboundActivity;
import com.syrizo.wms.PackageActivity;
import com.syrizo.wms.R;
import com.syrizo.wms.SerialNoActivity;
import com.syrizo.wms.VerifyActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 应用模块公共类
 */
public final class Modules {

    /**
     * Entries appear in this order in adapter's result. Type groups modules (WMS 9, CST 2, CB 2,
     * DP 1, BS 2, DZDZ 2, DZLL 2, 20 in all); Name is both the label shown and the key
     * getClassByName searches for, so renaming an entry changes both.
     */
    private static ArrayList<HashMap<String, Object>> modules = new ArrayList<HashMap<String, Object>>() {{
        add(new HashMap<String, Object>() {{// 通用模块
            put("Type", "WMS");
            put("Name", "点数扫描");
            put("Image", R.drawable.icon_app_count);
            put("Class", CountActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "CST");
            put("Name", "点数序号");
            put("Image", R.drawable.icon_app_book);
            put("Class", CountSnActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "WMS");
            put("Name", "入库作业");
            put("Image", R.drawable.icon_app_inbound);
            put("Class", InboundActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "WMS");
            put("Name", "拣货出库");
            put("Image", R.drawable.icon_app_pickup);
            put("Class", OutboundActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "CST");
            put("Name", "出库序号");
            put("Image", R.drawable.icon_app_log);
            put("Class", SerialNoActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "WMS");
            put("Name", "装箱扫描");
            put("Image", R.drawable.icon_app_pack);
            put("Class", PackageActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "WMS");
            put("Name", "反出库");
            put("Image", R.drawable.icon_app_deout);
            put("Class", DeoutActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "WMS");
            put("Name", "库存盘点");
            put("Image", R.drawable.icon_app_check);
            put("Class", InventoryActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "WMS");
            put("Name", "移库扫描");
            put("Image", R.drawable.icon_app_move);
            put("Class", MoveActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "WMS");
            put("Name", "标签较验");
            put("Image", R.drawable.icon_app_verify);
            put("Class", VerifyActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "WMS");
            put("Name", "信息查询");
            put("Image", R.drawable.icon_app_info);
            put("Class", InfoActivity.class);
        }});
        // Several entries from here on share the icon_app_info image instead of having one of
        // their own.
        add(new HashMap<String, Object>() {{// 周转箱
            put("Type", "CB");
            put("Name", "周转箱入库");
            put("Image", R.drawable.icon_app_info);
            put("Class", CbInActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "CB");
            put("Name", "周转箱出库");
            put("Image", R.drawable.icon_app_info);
            put("Class", CbOutActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "DP");
            put("Name", "双重预防");
            put("Image", R.drawable.icon_app_info);
            put("Class", DpCruiseActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "BS");
            put("Name", "样本入库");
            put("Image", R.drawable.icon_app_info);
            put("Class", BsInActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "BS");
            put("Name", "样本出库");
            put("Image", R.drawable.icon_app_info);
            put("Class", BsOutActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "DZDZ");
            put("Name", "大众入库");
            put("Image", R.drawable.icon_app_info);
            put("Class", QpInActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "DZDZ");
            put("Name", "大众出库");
            put("Image", R.drawable.icon_app_info);
            put("Class", QpOutActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "DZLL");
            put("Name", "成品组装");
            put("Image", R.drawable.icon_app_count);
            put("Class", PkbarActivity.class);
        }});
        add(new HashMap<String, Object>() {{
            put("Type", "DZLL");
            put("Name", "成品装箱");
            put("Image", R.drawable.icon_app_pack);
            put("Class", PkboxActivity.class);
        }});
    }};

    /**
     * 按配置转换模块
     */
    public static ArrayList<HashMap<String, Object>> adapter(String mods) {
        // A null or empty setting acts as "WMS", which selects the nine WMS entries. Tokens are
        // not trimmed, so "WMS, CB" matches WMS but not " CB".
        String[] mod_arr = (mods != null && !mods.isEmpty()) ? mods.split(",") : new String[]{"WMS"};
        ArrayList<String> m_arr = new ArrayList<>(Arrays.asList(mod_arr));
        ArrayList<HashMap<String, Object>> newArr = new ArrayList<>();
        for (final HashMap<String, Object> map : modules) {
            final String name = (String) map.get("Name");
            // A token may name a whole Type or one module, and each entry is added at most once
            // even when both match; "CB,点数序号" yields 点数序号, 周转箱入库, 周转箱出库 in catalogue order.
            if (m_arr.contains(map.get("Type")) || m_arr.contains(name)) {
                // Only Image and Text are copied; the Class stays in the catalogue and is reached
                // through getClassByName with the Text value.
                newArr.add(new HashMap<String, Object>() {{
                    put("Image", map.get("Image"));
                    put("Text", name);
                }});
            }
        }
        return newArr;
    }

    /**
     * 通过Name获取Class
     */
    public static Object getClassByName(String name) {
        // Linear search on the exact Name; returns the Class as Object for the caller to cast, or
        // null when no entry matches. name must not be null.
        for (HashMap<String, Object> map : modules) {
            if (name.equals(map.get("Name"))) {
                return map.get("Class");
            }
        }
        return null;
    }
}
