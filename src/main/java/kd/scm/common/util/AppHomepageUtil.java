/*
 * Picks the portal scheme that applies to the current user, renders that scheme's cards into the
 * grid container, and sets which float-menu items are visible. The page cache is the shared state.
 * refreshGridContainer writes the layout, scheme id and scheme type into it, and showItemControl
 * and later scheme lookups read them back. A cardId-to-pageId map is also kept there as a JSON
 * string. Card rendering turns each card's config JSON into one FormShowParameter. Its form id,
 * show type and custom parameters are set in that order, and the form is opened in the current
 * view.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppHomepageUtil {
	
	//插件内框架全屏	回调Id
	public static final String CALLBACK_SHOWNEWCARDTYPEFORM = "CallBack_showAddCardForm";
	//插件内获取方案完成后回调
	public static final String CALLBACK_GETSCHEME = "CallBack_getScheme";
	//Cache 卡片配置缓存 Key
	public static final String CACHE_CARDCONFIG = "cache_cardConfig";
	//Cache 卡片配置缓存 Key
	public static final String CACHE_ALLCARDCONFIG	= "cache_allCardConfig";
	// cache: cardId 和 CardForm 页面的 PageId 的对应map
	public static final String CACHE_CARDID_PAGEID_MAP	= "cache_CardId_PageId_Map";
	//Cache 卡片配置临时删除数据	
	public static final String CACHE_TEMPDEL = "cache_TempDel";
	//卡片布局缓存
	public static final String CACHE_GRID_LAYOUT = "cache_grid_layout";
	//选择卡片类型
	public static final String FORM_NEWCARDTYPE = "bos_card_addnew";
	//添加卡片按钮按钮Key
	public static final String 	BTN_ADDCARD = "addCard";
	//结束调整 按钮Key
	public static final String BTN_EDITEND = "editEnd";
	//取消调整 按钮Key
	public static final String BTN_EDITCANCEL = "editCancel";
	//删除卡片 按钮Key
	public static final String BTN_DELETECARD = "deleteCard";
	//Grid容器 控件Key
	public static final String CTRL_GRIDCONTAINER = "gridcontainerap";
	//Grid容器浮动层  设计状态
	public static final String FLOATMENU_DESIGNMODE = "adjustlayout";
	//Grid容器浮动层 重置为企业级卡片方案
	public static final String FLOATMENU_RESET = "reset";
	//Grid容器浮动层 另存为
	public static final String FLOATMENU_SAVE_AS = "saveas";
	//Grid容器浮动层 切换方案
	public static final String FLOATMENU_SWITCH = "switch";
	//Grid容器浮动层 控件Key
	public static final String FLOATMENU_PANEL = "floatmenu";
	//确认回调EventId
	//重置
	public static final String CONFIRMCALLBACKID_RESET = "confirm_reset";
	//设置默认方案
	public static final String CONFIRMCALLBACKID_SET_DEFAULT = "confirm_setDefault";
	//另存方案2次验证，修改其他或者新方案
	public static final String CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM = "confirm_modifyOrNewCustom";	
	//判断是否是企业级主页
	public static final String PGCACHE_ISMAINPAGE = "IS_MainPage_Type";	
			//判断当前是否是自定义的(非缺省)（包括个人自定义+企业自定定）
		public static final String PGCACHE_ISCUSTOM_MAINPAGE = "pgCache_IsCustomMainPage";
		
		//刷新Grid容器
		public static void refreshGridContainer(IFormView currView ,IPageCache pageCache){
			
			// The id comes from the request context, so the scheme chosen always belongs to the
			// user of the current request.
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			
			// May return null when no scheme of any kind is found; the overload below then returns
			// without rendering anything.
			DynamicObject schemeObj = getCurUserSuitableScheme(userId,currView,pageCache);

			refreshGridContainer(schemeObj,currView,pageCache);
			
		}	
		
		//刷新Grid容器
		public static void refreshGridContainer(DynamicObject schemeObj ,IFormView currView ,IPageCache pageCache){			
	
			/*
			 * 布局
			 */
			String layout = null;
			if(schemeObj != null){
				layout = schemeObj.getString("layout");
			}
			
			
			// A missing scheme or an empty layout ends the refresh before anything is cached, so
			// the page keeps its previous cache values and no cards are shown.
			if(StringUtils.isEmpty(layout)){
				return;
			}
			
			// The layout is cached before the scheme id is checked, so it is stored even on the
			// path that returns at the id check.
			pageCache.put("pgCache_grid_layout",layout);

			Long schemeId = null;
			if(schemeObj != null){
				schemeId = schemeObj.getLong("id");
			}		
			
			
			if(schemeId == null ){
				return;
			}
			
			String schemeType = schemeObj.getString("schemetype");
			// These must be cached before showItemControl runs, because it reads the scheme type
			// from the cache. The cached id also makes later lookups reload this same scheme
			// directly.
			pageCache.put("pgCache_currentScheme", String.valueOf(schemeId));
			pageCache.put("pgCache_currentSchemeType", schemeType);
			
			
			/*
			 * 设计布置相关按钮控制
			 */
			showItemControl(Boolean.TRUE,currView,pageCache);
			
			// Loads the card configuration rows that belong to the chosen scheme.
			DynamicObject[] arrDObj = CardUtils.loadAllMainPageCardConfig(schemeId);
			
			
			/*
			 * KEY : CardIndex
			 *  
			 * Value : CardConfig 
			 */
			Map<String,String> allCardConfig = new HashMap<String ,String>();
						
			// Builds cardId to config JSON, with each config's cardtitle rewritten into a locale
			// entry string. Quick-launch cards are left out and so are never opened here.
			for ( DynamicObject cardObj : arrDObj) {

				// 跳过快速启动卡片
				if ( cardObj.getString("cardType").equals("bos_card_quicklaunch") )
						continue;
								
				String cardId = cardObj.getString("cardid");
				
				String configStr = cardObj.getString("config");
				
				// The stored config is normalised to plain JSON before parsing, because
				// fromJsonString needs valid JSON.
				configStr = CardUtils.convertToPureJson(configStr);
				
				Map<String,String> configMap = (Map<String, String>) SerializationUtils.fromJsonString(configStr,Map.class);
				
				String mapEntryStr = "";
				
				String cardTitleInCfgStr = configMap.get("cardtitle");
				// A title in the config wins unless it is empty or the literal "[]". For example,
				// cardtitle "Sales" becomes "[zh_CN=Sales]". Otherwise the title is built from the
				// row's multilingual cardtitle field.
				if ( StringUtils.isNotEmpty(cardTitleInCfgStr) && !"[]".equals(cardTitleInCfgStr) ) {
					mapEntryStr = "[zh_CN=" + cardTitleInCfgStr + "]";
				} else {	
					OrmLocaleValue ormLocaleValue = (OrmLocaleValue) cardObj.get("cardtitle");								
					mapEntryStr = CardUtils.getMapEntryStrFromOrmLocaleValue(ormLocaleValue);
				}
				
				configMap.put("cardtitle", mapEntryStr);
				
				configStr = SerializationUtils.toJsonString(configMap);
				
				// Rows with the same cardid overwrite one another, so only the last one is
				// rendered.
				allCardConfig.put(cardId, configStr);
	
			}
			
			/*
			 * 渲染Grid容器卡片
			 */
			showAllCardForm(allCardConfig,false,currView,pageCache);
						
	
		}
		
	
		/**
		 * Map<cardId, 卡片配置JSON>
		 * 
		 * @param allCardConfigMap
		 * @param ifDesignMode
		 */
		@SuppressWarnings("unchecked")
		public static void showAllCardForm(Map<String,String> allCardConfigMap , boolean ifDesignMode ,IFormView currView ,IPageCache pageCache){
			
			// Opens one form per entry. HashMap iteration order is unspecified, so cards are
			// opened in no fixed order.
			for(Map.Entry<String, String> entry : allCardConfigMap.entrySet()){
				
				String cardId = entry.getKey();
				String strConfigMap =  entry.getValue();
				Map<String,Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(strConfigMap,Map.class);				
				String cardType = (String)configMap.get("cardType");			
				
				FormShowParameter fsp = new FormShowParameter();
				fsp.setSendToClient(true);
				
				// 1. 设置页面编号
				setFormId(fsp,configMap);
								
				// 2. 设置打开方式
				setShowType(fsp,cardType,cardId,ifDesignMode);
			
				// 3. 设置页面的自定义参数
				setCustomParam(fsp, cardType, configMap);
				
				// The three setters must run before this call. setShowType creates the custParam
				// map that setCustomParam writes into.
				currView.showForm(fsp);
			}
			
		}		
		
		private static void setFormId(FormShowParameter fsp , Map<String,Object> pConfigMap){
		
			String cardType = (String)pConfigMap.get("cardType");			
			// Custom cards name their form in cardformnum; every other type uses the card type
			// string itself as the form id. The config must contain cardType.
			if(cardType.equals("bos_card_custom")){
				String formNum = (String)pConfigMap.get("cardformnum");
				fsp.setFormId(formNum);	
			}else{
				fsp.setFormId(cardType);
			}
		
		}
		
	
		private static String setShowType(FormShowParameter fsp , String cardType, String pNewCardIndex, boolean ifDesignMode){
			
			// Ensures custParam exists, because both the display branch below and setCustomParam
			// put values into it without a null check.
			Map<String, String> custParam = fsp.getOpenStyle().getCustParam();
			if ( custParam == null ) {
				custParam = new HashMap<String, String>();
				fsp.getOpenStyle().setCustParam(custParam);
			}			
			
			String strNewCardIndex = pNewCardIndex; 
			
			// Config-type cards open as modal dialogs with no close callback. Display-type cards
			// open inside the grid container, carrying cardId and ifDesignMode ("1" or "0"). Any
			// other type gets neither treatment, and the index is returned unchanged.
			switch(cardType){
				case "bos_card_billstatsconfig":
				case "bos_card_workflowconfig":
				case "bos_card_qingconfig":
				case "bos_card_custom_config":		
				case "bos_card_yzjconifg":
				{
					fsp.getOpenStyle().setShowType(ShowType.Modal);
					fsp.setCloseCallBack(null);
					break;
				}		
				case "bos_card_custom":
				case "bos_card_quicklaunch":
				case "bos_card_billstats":
				case "bos_card_billstats_list":
				case "bos_card_workflow":			
				case "bos_card_msgcenter":
				case "bos_card_qing":
				case "bos_card_yzj_subscribe":
				{										
					fsp.getOpenStyle().setShowType(ShowType.InContainer);
					
					// Only a null index gets a freshly generated id. An empty string is used as
					// given.
					if ( strNewCardIndex == null ) {
						strNewCardIndex = getNewCardIndex();
					}													
																		
					fsp.getOpenStyle().setTargetKey(CTRL_GRIDCONTAINER);							
					fsp.getOpenStyle().getCustParam().put("cardId", strNewCardIndex);		
					
					String strIfDesignMode = null;
					if ( ifDesignMode ) {
						strIfDesignMode = "1";
					} else {
						strIfDesignMode = "0";
					}
					fsp.getOpenStyle().getCustParam().put("ifDesignMode", strIfDesignMode);
					
					break;
				}
			}
			
			return strNewCardIndex;
		}
	
		private static void setCustomParam(FormShowParameter fsp , String cardType, Map<String, Object> pConfigMap){
					
			switch(cardType){
				// Only quick-launch cards receive an extra parameter; every other type adds
				// nothing here.
				case "bos_card_quicklaunch":{
					fsp.getOpenStyle().getCustParam().put("cardRefresh", "false");
					break;
				}
			}
		}
	
		/**
		 * Uses the ORM id generator for the card config entity, so each call yields a new long id,
		 * returned as a string.
		 */
		private static String getNewCardIndex(){		
			//根据自增长取新ID，保证ID不重复		
			return String.valueOf(ORM.create().genLongId("bos_mainpagecardconfig"));
		}
		
		/**
		 * 重新渲染GridContainer
		 */
		public void resetGridContainerLayout(String layout , IFormView currView, PageCache pageCache){
			
			// Instance method: resets the grid container control to the given layout string. The
			// pageCache argument is not read.
			GridContainer gc = currView.getControl(CTRL_GRIDCONTAINER);
			gc.reset(layout);
	
		}	
		
		/**
		 * 显示设计按钮面板
		 */
		public static void showItemControl(Boolean isShowChangeDesignItem ,IFormView currView ,IPageCache pageCache){
		
			// Design-mode visibility follows the flag. Reset is shown only for a user scheme, and
			// switch is always shown. Save-as needs both non-design mode and the modify right, so
			// it is hidden when refreshGridContainer passes TRUE.
			currView.setVisible(isShowChangeDesignItem,FLOATMENU_DESIGNMODE);
						
			// Reads the type cached by refreshGridContainer. If nothing is cached yet, the value
			// is null and reset stays hidden.
			String schemeType = pageCache.get("pgCache_currentSchemeType");			
			if(SchemeType.UserScheme.getValue().equals(schemeType)) {
				currView.setVisible(Boolean.TRUE,FLOATMENU_RESET);
				
			}else{
				currView.setVisible(Boolean.FALSE,FLOATMENU_RESET);
			}
			
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			boolean hasRight = CardUtils.checkHasModifySchemeRight(userId);
			currView.setVisible( !isShowChangeDesignItem && hasRight, FLOATMENU_SAVE_AS);
			currView.setVisible(Boolean.TRUE,FLOATMENU_SWITCH);
			
		}
		
		
		/**
		 * 得到 cardId 和 CardForm 页面的 PageId 的对应map
		 */
		public Map<String,String> getCardPageMap(IFormView currView,PageCache pageCache){
		
			Map<String,String> result = null;
			
			String cardPageMapStr = pageCache.get(CACHE_CARDID_PAGEID_MAP);
			
			// On a first call the empty map is created and stored at once, so the cache key exists
			// afterwards. Callers receive a map they can fill and then save with setCardPageMap.
			if ( StringUtils.isEmpty(cardPageMapStr) ) {
				result = new HashMap<>();
				pageCache.put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(result));				
			} else {
				result = (Map<String,String>) SerializationUtils.fromJsonString(cardPageMapStr,Map.class);
			}
			
			return result;
		}

		public static void setCardPageMap(Map<String,String> pCardPageMap,IPageCache pageCache){
			
			// Replaces the whole stored map; entries not in the argument are lost.
			pageCache.put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(pCardPageMap));
			
		}
		
		
		/**
		 * 获取当前用户需要的启用方案
		 */
		private static DynamicObject getCurUserSuitableScheme(Long userId,IFormView currView,IPageCache pageCache){
		
			
			
			DynamicObject schemeObj = null ;
			String selFields = "id,layout,schemetype";
			
			//判断是否是首页，以供其他判断
			boolean isMainPage = CardUtils.isMainPage(currView);
			
			// Stored as "true"/"false" for other code that reads the page type from the cache.
			pageCache.put(PGCACHE_ISMAINPAGE, Boolean.toString(isMainPage));
						
			// 缓存中已有当前方案时直接加载
			String strSchemeId= pageCache.get("pgCache_currentScheme");
			// A scheme id already cached for this page short-circuits every other rule, so a
			// refresh keeps the same scheme even if a user or group scheme has since appeared.
			if(StringUtils.isNotEmpty(strSchemeId)){
				return BusinessDataServiceHelper.loadSingle(Long.valueOf(strSchemeId),"portal_scheme", selFields);
			}
			
			
			
			// 是否发布过个人方案
			schemeObj = CardUtils.loadScheme(SchemeType.UserScheme, userId, selFields, isMainPage,currView);
			// Precedence is the user's own scheme, then a group scheme, then the system default.
			// The first one found is returned.
			if ( schemeObj != null ) {
				return schemeObj;
			}
			
			// 是否当前用户 所对应用户组 是否发布过方案
			
			Long schemeId = CardUtils.getGroupSchemeId(userId,currView);
			
			if(schemeId != null){
				return BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme",selFields);
			}
						
			// Last fallback. May be null, in which case the caller renders nothing.
			schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, userId, selFields, isMainPage,currView);
			
			
			
			return schemeObj;			
		}
		
		/**
		 * Static variant of getCardPageMap that needs only the page cache. It has the same
		 * create-if-empty behaviour.
		 */
		public static Map<String,String> getCardPageMap(IPageCache pageCache){
			
			Map<String,String> result = null;
			
			String cardPageMapStr = pageCache.get(CACHE_CARDID_PAGEID_MAP);
			
			if ( StringUtils.isEmpty(cardPageMapStr) ) {
				result = new HashMap<>();
				pageCache.put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(result));				
			} else {
				result = (Map<String,String>) SerializationUtils.fromJsonString(cardPageMapStr,Map.class);
			}
			
			return result;
		}

}
