/*
 * Shows a three-wheel province, city and area picker in a dialog and hands the chosen AreaModel of
 * each level to a ChooseAreaListener. Provinces are passed in; cities and areas are read from the
 * global database by parentID whenever a higher wheel changes, through onChanged, which cascades
 * province to city to area. Default ids for the three levels preselect one path once: the
 * constructor preloads the default children, and each level clears its default after use so later
 * scrolling queries the database. A level with no children gets a null adapter and reports null on
 * confirm.
 */
package com.velritor.smartframe.mobile.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.view.sortlistview.CityModel;
import com.velritor.smartframe.mobile.view.sortlistview.CityModel.AreaModel;
import com.velritor.smartframe.mobile.view.wheel.ArrayWheelAdapter;
import com.velritor.smartframe.mobile.view.wheel.OnWheelChangedListener;
import com.velritor.smartframe.mobile.view.wheel.WheelView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class AreaSelectionDialog extends Dialog implements OnWheelChangedListener {

    private List<CityModel.AreaModel> provinceModels;
    private List<CityModel.AreaModel> defultCityModels;
    private List<CityModel.AreaModel> defultAreaModels;

    private ArrayWheelAdapter<CityModel.AreaModel> provinceAdapter;
    private ArrayWheelAdapter<CityModel.AreaModel> cityAdapter;
    private ArrayWheelAdapter<CityModel.AreaModel> areaAdapter;


    /**
     * Ids, not wheel positions; the adapters' getIndex turns them into positions. A value of 0 or
     * less means no default for that level.
     */
    private int defultProvince;
    private int defultCity;
    private int defultArea;

    private Context mContext;
    private WheelView wheelProvince;
    private WheelView wheelCity;
    private WheelView wheelArea;
    private DbUtils dbUtils;

    private ChooseAreaListener chooseAreaListener;

    public ChooseAreaListener getChooseAreaListener() {
        return chooseAreaListener;
    }

    public void setChooseAreaListener(ChooseAreaListener chooseAreaListener) {
        this.chooseAreaListener = chooseAreaListener;
    }

    /**
     * The context must be an Activity, since it is cast to one to reach the window manager.
     */
    public AreaSelectionDialog(Context context, List<CityModel.AreaModel> provinceModels, int defultProvince, int defultCity, int defultArea) {
        super(context, R.style.Base_Dialog);
        this.mContext = context;
        this.defultProvince = defultProvince;
        this.defultCity = defultCity;
        this.defultArea = defultArea;
        this.provinceModels = provinceModels;
        dbUtils = DbUtils.create(GlobalConfig.getInstance().getGlobalDaoConfig());
        // Preloads the default province's cities only when a default city is given, so
        // setCitysAdapter can skip its own query on the first pass; the default city's areas are
        // preloaded the same way below.
        if (defultCity > 0) {
            try {
                defultCityModels = dbUtils.findAll(Selector.from(CityModel.AreaModel.class).where("parentID", "=", defultProvince));
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        if (defultArea > 0) {
            try {
                defultAreaModels = dbUtils.findAll(Selector.from(CityModel.AreaModel.class).where("parentID", "=", defultCity));
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        // The picker is built, and its first cascade run, before the content view and button
        // listeners are attached.
        View view = getPickerView();
        setContentView(view);
        setButtonListener(view);
        WindowManager wm = ((Activity) context).getWindowManager();
        Display d = wm.getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dialog width is the display width less SystemTool.dp2px(context, 30).
        lp.width = d.getWidth() - SystemTool.dp2px(context, 30);
        getWindow().setAttributes(lp);
    }


    private View getPickerView() {

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_area_select, null);
        wheelProvince = (WheelView) view.findViewById(R.id.province);
        wheelCity = (WheelView) view.findViewById(R.id.city);
        wheelArea = (WheelView) view.findViewById(R.id.area);

        // The province adapter is built once from the given list and never replaced, unlike the
        // city and area adapters.
        AreaModel[] provinceArray = new AreaModel[provinceModels.size()];
        provinceModels.toArray(provinceArray);
        provinceAdapter = new ArrayWheelAdapter<>(provinceArray, provinceModels.size());
        wheelProvince.setAdapter(provinceAdapter);
        // With a default province, the wheel is moved to it and onChanged is called by hand,
        // because the listeners are only registered below; the default is then cleared.
        if (defultProvince > 0) {
            int index = provinceAdapter.getIndex(defultProvince);
            wheelProvince.setCurrentItem(index);
            onChanged(wheelProvince, 0, index);
            defultProvince = 0;
        } else {
            onChanged(wheelProvince, 0, 0);
        }

        wheelProvince.setVisibleItems(5);
        wheelCity.setVisibleItems(5);
        wheelArea.setVisibleItems(5);

        wheelProvince.setDate(false);
        wheelCity.setDate(false);
        wheelArea.setDate(false);

        // Registered after the initial selection, so the first cascade comes from the explicit
        // onChanged calls above.
        wheelProvince.addChangingListener(this);
        wheelCity.addChangingListener(this);
        wheelArea.addChangingListener(this);
        return view;
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == wheelProvince) {
            int areaId = provinceAdapter.getObjectItem(newValue).getId();
            setCitysAdapter(areaId);
        } else if (wheel == wheelCity) {
            int areaId = cityAdapter.getObjectItem(newValue).getId();
            setAreaAdapter(areaId);
        }
    }


    /**
     * Uses the preloaded cities while a default city is pending, otherwise queries the children of
     * areaId; a failed query counts as no cities. With cities, it selects the default or the first
     * and cascades to the areas through onChanged. E.g. defultCity 5 moves the wheel to
     * getIndex(5), loads that city's areas, then becomes 0 so the next province change queries the
     * database.
     */
    private void setCitysAdapter(int areaId) {
        if (defultCity <= 0) {
            try {
                defultCityModels = dbUtils.findAll(Selector.from(CityModel.AreaModel.class).where("parentID", "=", areaId));
            } catch (DbException e) {
                e.printStackTrace();
                defultCityModels = null;
            }
        }
        if (defultCityModels != null && defultCityModels.size() > 0) {

            AreaModel[] cityArray = new AreaModel[defultCityModels.size()];
            defultCityModels.toArray(cityArray);
            cityAdapter = new ArrayWheelAdapter<>(cityArray, cityArray.length);
            wheelCity.setAdapter(cityAdapter);
            if (defultCity > 0) {
                wheelCity.setCurrentItem(cityAdapter.getIndex(defultCity));
                wheelCity.invalidate();
                onChanged(wheelCity, 0, cityAdapter.getIndex(defultCity));
                defultCity = 0;
            } else {
                wheelCity.setCurrentItem(0);
                onChanged(wheelCity, 0, 0);
            }
        } else {
            // With no cities, both lower adapters are nulled so getAreaInfo returns null for them,
            // and the defaults are dropped so later changes query the database.
            wheelCity.setAdapter(null);
            wheelArea.setAdapter(null);
            cityAdapter = null;
            areaAdapter = null;
            defultCity = 0;
            defultArea = 0;
        }
    }


    /**
     * Same pattern one level down without a further cascade: a pending default area uses the
     * preloaded list and selects getIndex(defultArea), otherwise the children of areaId are
     * queried and the first is selected.
     */
    private void setAreaAdapter(int areaId) {
        if (defultArea <= 0) {
            try {
                defultAreaModels = dbUtils.findAll(Selector.from(CityModel.AreaModel.class).where("parentID", "=", areaId));
            } catch (DbException e) {
                e.printStackTrace();
                defultAreaModels = null;
            }
        }
        if (defultAreaModels != null && defultAreaModels.size() > 0) {
            AreaModel[] areaArray = new AreaModel[defultAreaModels.size()];
            defultAreaModels.toArray(areaArray);
            areaAdapter = new ArrayWheelAdapter<>(areaArray, areaArray.length);
            wheelArea.setAdapter(areaAdapter);
            if (defultArea > 0) {
                wheelArea.setCurrentItem(areaAdapter.getIndex(defultArea));
                wheelArea.invalidate();
                defultArea = 0;
            } else {
                wheelArea.setCurrentItem(0);
            }
        } else {
            wheelArea.setAdapter(null);
            areaAdapter = null;
            defultArea = 0;
        }
    }

    private void setButtonListener(View view) {
        Button btnSure = (Button) view.findViewById(R.id.list_dialog_confirm);
        btnSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a listener the confirm button does nothing and the dialog stays open.
                if (chooseAreaListener != null) {
                    AreaModel proviceModel = getAreaInfo(provinceAdapter, wheelProvince);
                    AreaModel cityModel = getAreaInfo(cityAdapter, wheelCity);
                    AreaModel areaModel = getAreaInfo(areaAdapter, wheelArea);
                    chooseAreaListener.chooseArea(proviceModel, cityModel, areaModel);
                    dismiss();
                }
            }
        });
        Button btnCancel = (Button) view.findViewById(R.id.list_dialog_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Returns the item at the wheel's current position, or null when that level has no adapter
     * because it had no children.
     */
    private AreaModel getAreaInfo(ArrayWheelAdapter<AreaModel> adapter, WheelView wheel) {
        if (adapter != null) {
            int currentItem = wheel.getCurrentItem();
            return adapter.getObjectItem(currentItem);
        }
        return null;
    }

    public interface ChooseAreaListener {
        void chooseArea(AreaModel provinceModel, AreaModel cityModel, AreaModel areaModel);
    }
}
