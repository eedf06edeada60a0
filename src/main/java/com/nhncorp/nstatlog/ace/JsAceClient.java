package com.nhncorp.nstatlog.ace;

import android.webkit.JavascriptInterface;

/**
 * Convenience 와 Android 4.2 보안 관련 대응용 mediator for {@link AceClient}
 * 
 * {@link AceClient}의 구현은 이 클래스의 구현을 복사/동기화 해 두어야합니다.
 * Android 4.2 버젼(4.2.1 및 4.2.2 정식 버젼만 해당)에서 보안 정책 변경으로
 * WebView 용 JavascriptInterface 에 annotation 설정이 안되어 있으면 사용하지 않는 것으로
 * 처리됩니다.  Javascript 에서 보이지 않게 되고 사용하지 않는 것으로 처리되는 member 는
 * 아래의 것입니다. (상속 포함)
 * 
 * - public fields
 * - public method 가 있는 non-public class 에 속한 public method.
 * - public static memeber
 *
 * 이 class 의 method 들에 JavascriptInterface 설정이 없을 경우 js 에서는 보여도
 * 실행시 크래쉬 납니다! 테스트를 반드시 하도록 합니다.
 * 
 * @see AceClient
 */
public class JsAceClient {

	/**
	 * Every public method forwards to this delegate. The constructor does not check it for null,
	 * so a null here surfaces only when the first call arrives from JavaScript.
	 */
	private AceClient delegator;
	/**
	 * This stays null until the page calls setJsLibraryVersion. It is attached to every request
	 * built after that call, and never to earlier ones.
	 */
	private String jsLibraryVersion;

	public JsAceClient(AceClient delegator) {
		this.delegator = delegator;
	}

	@JavascriptInterface
	public void setJsLibraryVersion(String version) {
		// This only stores the value; nothing is sent until the next logging call.
		this.jsLibraryVersion = version;
	}

	@JavascriptInterface
	public boolean isWifiConnected() {
		return delegator.isWifiConnected();
	}

	/**
	 * 페이지 방문 정보 전송.
	 * 
	 * @param page
	 *            방문 페이지
	 */
	@JavascriptInterface
	public void site(String page) {
		AceFields params = new AceFields(LogType.SITE, page)
				.withJsLibraryVersion(jsLibraryVersion);
		delegator.request(params);
	}

	/**
	 * 이벤트 발생 시 호출하여 이벤트 발생 정보를 전송하는데 사용된다.
	 * 
	 * @param page
	 *            이벤트가 발생한 페이지
	 * @param category
	 *            이벤트 카테고리 '주류 페이지에서 발생하는 이벤트, ex)NFilter Button Click' '보조 페이지에서
	 *            발생하는 이벤트, ex)Detail Image Click'
	 * @param action
	 *            이벤트 액션 대표적인 액션 예 : 클릭, 입력, 선택 ... 예 : 'text input'
	 */
	@JavascriptInterface
	public void event(String page, String category, String action) {
		// This is the same as calling the four-argument form with a null value.
		event(page, category, action, null);
	}

	/**
	 * 이벤트 발생 시 호출하여 이벤트 발생 정보를 전송하는데 사용된다.
	 * 
	 * @param page
	 *            이벤트가 발생한 페이지
	 * @param category
	 *            이벤트 카테고리 '주류 페이지에서 발생하는 이벤트, ex)NFilter Button Click' '보조 페이지에서
	 *            발생하는 이벤트, ex)Detail Image Click'
	 * @param action
	 *            이벤트 액션 대표적인 액션 예 : 클릭, 입력, 선택 ... 예 : 'text input'
	 * @param value
	 *            이벤트 값
	 */
	@JavascriptInterface
	public void event(String page, String category, String action, String value) {
		AceFields params = new AceFields(LogType.EVENT, page)
				.withEventCategory(category).withEventAction(action)
				.withEventValue(value)
				.withJsLibraryVersion(jsLibraryVersion);
		delegator.request(params);
	}

	/**
	 * 타이밍을 측정할때 사용된다. 예) ajax callback 소요시간등 타이밍과 관련된 정보를 수집.
	 * 
	 * @param page
	 *            사용자가 방문한 페이지정보
	 * @param category
	 *            타이밍 카테고리 예)'dynamicLoading'
	 * @param action
	 *            타이밍을 측정한 대상 예) 'performance.timing', 'connector'
	 * @param value
	 *            측정된 시간
	 */
	@JavascriptInterface
	public void timing(String page, String category, String action, double value) {
		// The duration reuses the event category, action and value fields, and only LogType.TIMING
		// tells it apart. String.valueOf(double) turns 120 into "120.0" and 1e7 into "1.0E7".
		AceFields params = new AceFields(LogType.TIMING, page)
				.withEventCategory(category).withEventAction(action)
				.withEventValue(String.valueOf(value))
				.withJsLibraryVersion(jsLibraryVersion);
		delegator.request(params);
	}

	/**
	 * 마케팅 목적의 선행조건(보통 A site)에서 랜딩된 정보수집.
	 * 
	 * @param page
	 *            접속한 페이지
	 * @param cName
	 *            캠페인 명 : ex)20120701-20121001_네이버블로그 바로가기
	 * @param cSource
	 *            캠페인 소스 : ex)naver, nate, blog, twitter etc
	 * @param cMedium
	 *            캠페인 매체 :ex) cpc(google), cpm, cpc(naver), blog
	 */
	@JavascriptInterface
	public void campaign(String page, String cName, String cSource,
			String cMedium) {
		campaign(page, cName, cSource, cMedium, null);
	}

	/**
	 * 마케팅 목적의 선행조건(보통 A site)에서 랜딩된 정보수집.
	 * 
	 * @param page
	 *            접속한 페이지
	 * @param cName
	 *            캠페인 명 : ex)20120701-20121001_네이버블로그 바로가기
	 * @param cSource
	 *            캠페인 소스 : ex)naver, nate, blog, twitter etc
	 * @param cMedium
	 *            캠페인 매체 :ex) cpc(google), cpm, cpc(naver), blog
	 * @param cContent
	 *            캠페인 컨텐츠 : ex) n!~c@3%a#
	 */
	@JavascriptInterface
	public void campaign(String page, String cName, String cSource,
			String cMedium, String cContent) {
		// The campaign content travels in the event value field. The four-argument overload leaves
		// it null.
		AceFields params = new AceFields(LogType.CAMPAIGN, page)
				.withCampaignName(cName).withCampaignSource(cSource)
				.withCampaignMedia(cMedium).withEventValue(cContent)
				.withJsLibraryVersion(jsLibraryVersion);
		delegator.request(params);
	}

	/**
	 * 여러건의 주문에 대한 ecommerce 정보 전송
	 * 
	 * @param page
	 *            페이지명
	 * @param json
	 *            "orderId\ttransactionRevenue\ttransactionTax\ttransactionShip
	 *            ping\tproductId\tproductName\tproductPrice\tproductCount;..."
	 *            형식의 json 형식의 string <br>
	 *            - transactionRevenue, transactionTax, transactionShipping,
	 *            productid, productName, productCount 는 optional<br>
	 *            - designated order informations:<br>
	 *            "1\t2\t3\t4\t5\t6\t7\t8;1\t2\t3\t4\t5\t6\t7\t8;1\t2\t3\t4\t5\t6\t7\t8"
	 */
	@JavascriptInterface
	public void ecommerce(String page, String json) {
		// The order string is passed on exactly as given, and its tab and semicolon layout is not
		// checked here.
		AceFields params = new AceFields(LogType.ECOMMERCE, page).withOrder(
				json).withJsLibraryVersion(jsLibraryVersion);
		delegator.request(params);
	}

	/**
	 * 단건의 주문에 대한 ecommerce 정보 전송
	 * 
	 * @param page
	 *            페이지명
	 * @param id
	 *            io 아이디
	 * @param productId
	 *            상품아이디
	 * @param productName
	 *            상품이름
	 * @param productCount
	 *            요청갯수
	 * @param productPrice
	 *            단가
	 */
	@JavascriptInterface
	public void ecommerce(String page, String id, String productId,
			String productName, int productCount, long productPrice) {
		// productPrice is a long and productCount an int, unlike the all-string fields of the
		// multi-order form.
		OrderField order = new OrderField().withOrderId(id)
				.withProductId(productId).withProductName(productName)
				.withCount(productCount).withPrice(productPrice);

		// A single order goes through the same builder as a batch, as a one-element array, so both
		// forms produce the same string format.
		String json = delegator.buildEcommerceOrdersContent(new OrderField[]{order});
		// This re-enters the two-argument ecommerce, which attaches jsLibraryVersion, so it is not
		// added here.
		ecommerce(page, json);
	}

	/**
	 * 예외 발생 정보를 전송하는데 사용된다.
	 * 
	 * @param page
	 *            예외가 발생한 페이지
	 * @param category
	 *            예외 카테고리 '주류 페이지에서 발생하는 예외, ex)NFilter exception' '보조 페이지에서
	 *            발생하는 이벤트, ex)inner page exception'
	 * @param action
	 *            예외 액션 대표적인 액션 예 : 클릭, 입력, 선택 ... 예 : 'text input'
	 */
	@JavascriptInterface
	public void exception(String page, String category, String action) {
		// This is the same as calling the four-argument form with a null value.
		exception(page, category, action, null);
	}

	/**
	 * 예외 발생 정보를 전송하는데 사용된다.
	 * 
	 * @param page
	 *            예외가 발생한 페이지
	 * @param category
	 *            예외 카테고리 '주류 페이지에서 발생하는 예외, ex)NFilter exception' '보조 페이지에서
	 *            발생하는 이벤트, ex)inner page exception'
	 * @param action
	 *            예외 액션 대표적인 액션 예 : 클릭, 입력, 선택 ... 예 : 'text input'
	 * @param value
	 *            예외 값
	 */
	@JavascriptInterface
	public void exception(String page, String category, String action,
			String value) {
		AceFields params = new AceFields(LogType.EXCEPTION, page)
				.withEventCategory(category).withEventAction(action)
				.withEventValue(value)
				.withJsLibraryVersion(jsLibraryVersion);
		delegator.request(params);
	}

	/**
	 * scripts.js 와 NClkData(ClickBuilder) 용으로 특화된 API.
	 * 
	 * @todo 이 이벤트가 발생하면 로그를 즉시 보내야 하는지 결정해야 함
	 * @todo NClickData 의 역할을 계속 유지할 것인지 결정해야 함
	 */
	@JavascriptInterface
	public void nClick(String page, String category, String action, String value) {
		// The fields match event(), and only the log type differs.
		AceFields params = new AceFields(LogType.NCLICK, page)
				.withEventCategory(category).withEventAction(action)
				.withEventValue(value)
				.withJsLibraryVersion(jsLibraryVersion);
		delegator.request(params);
	}
}
