/*
 * Plain result holder for a paged download: the count of new items, the total, whether the last
 * page was reached, and the next page index.
 */
package com.evtavik.kkcontact.model;

/**
 * download async task return object
 *
 *
 */
public class DownloadAsyncResponse {

	public int newAmount;
	public int total;
	public boolean endPage;
	public int nextPageIndex;
	
	public DownloadAsyncResponse(int newAmount, int total, boolean endPage, int nextPageIndex) {
		super();
		this.total = total;
		this.newAmount = newAmount;
		this.endPage = endPage;
		this.nextPageIndex = nextPageIndex;
	}	
}
