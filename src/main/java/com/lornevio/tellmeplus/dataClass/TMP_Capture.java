package com.lornevio.tellmeplus.dataClass;

import org.codehaus.jackson.JsonNode;

/**
 * A captured offer. Its node also holds the offer's fields, read by the TMP_Offer built from it.
 */
public class TMP_Capture extends TMP_CaptureAbstract {
	
	protected int captureID;
	protected TMP_Offer offer;
	protected String checksum;
	protected int shareID;
	protected String shareName;
	protected TMP_FavoriteShop favoriteShop;
	
	public TMP_Capture(JsonNode jsonData)
	{
		super(jsonData);
	}
	
	@Override
	public void setData(JsonNode jsonData)
	{
		super.setData(jsonData);
		captureID = jsonData.path("IDCAPT").getValueAsInt();
		offer = new TMP_Offer(jsonData);
		checksum = jsonData.path("CHECKSUM").getValueAsText();
		shareID = jsonData.path("SHAREID").getValueAsInt();
		shareName = jsonData.path("SHARENAME").getValueAsText();
	}
	
	public int getCaptureID() {
		return captureID;
	}
	
	public TMP_Offer getOffer() {
		return offer;
	}
	
	public String getCodeBarre() {
		return offer.getCodebarre();
	}
	
	/**
	 * A string of digits; "0" means no PIN is needed to use the capture.
	 */
	public String getChecksum() {
		return checksum;
	}
	
	/**
	 * 0 when the capture was not shared by a friend.
	 */
	public int getShareID() {
		return shareID;
	}
	
	public String getShareName() {
		return shareName;
	}
	
	public TMP_FavoriteShop getFavoriteShop() {
		return favoriteShop;
	}
	
	public void setFavoriteShop(TMP_FavoriteShop favoriteShop) {
		this.favoriteShop = favoriteShop;
	}
}
