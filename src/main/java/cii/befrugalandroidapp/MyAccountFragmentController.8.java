package cii.befrugalandroidapp;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAccountFragmentController extends MainFragment {

	public void updateBalancePage() {
		controller.runOnUiThread(new Runnable() {
        public void run() {
    			if(getView() != null) {
    	            try {
    	                JSONObject accountBalance;
    	                accountBalance = controller.accountInfo.getJSONObject("AccountBalance");
    	                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(controller.getApplicationContext());
    	            	String emailAddress = sp.getString("UserEmail", "");
    	                String memberSince = sp.getString("JoinDate", "");
    	                TextView memberName = (TextView) getView().findViewById(R.id.memberName);
    	                TextView memberSinceText = (TextView) getView().findViewById(R.id.memberSince);
    	                if (memberSinceText != null) {
    		                if (emailAddress != null && emailAddress.equals("") && controller.getLoggedIn()) {
    		                	controller.networkController.getUserEmail(memberName, memberSinceText, true); 
    		            	}
    		                else {
    				            memberName.setText(emailAddress);
    	                    	controller.inflationController.setMemberSince(memberSince, memberSinceText);
    		                }
    	                }
    	               
    	                String lastUpdated = (String) controller.accountInfo.getString("RetrieveDate");
    	                if (lastUpdated != null) {
    	                    parseLastUpdated(lastUpdated);
    	                }
    	                
    	                if (accountBalance != null) {
    	                    TextView textBalance = (TextView) getView().findViewById(R.id.textBalance);
    	                    TextView textPayable = (TextView) getView().findViewById(R.id.textPayable);
    	                    TextView textVerified = (TextView) getView().findViewById(R.id.textVerified);
    	                    TextView textPending = (TextView) getView().findViewById(R.id.textPending);
    	                    
    	                    double totalBalanceNum = accountBalance.getDouble("TotalBalance"); 
    	                    String totalBalance = "$" + String.format(Locale.US, "%.2f", totalBalanceNum);
    	                    if (totalBalanceNum < 0) {
    	                        totalBalance = "-$" + String.format(Locale.US, "%.2f", Math.abs(totalBalanceNum));
    	                    }  
    	                    
    	                    if (textBalance != null) {
    		                    textBalance.setText(totalBalance);
    	                    }
    	                    
    	                    double payable = accountBalance.getDouble("PayableBalance");
    	                    String payableString = "$" + String.format(Locale.US, "%.2f", payable);
    	                    if (payable < 0) {
    	                        payableString = "-$" + String.format(Locale.US, "%.2f", Math.abs(payable));
    	                    }  
    	                    
    	                    if (textPayable != null) {
    		                    textPayable.setText(payableString);
    	                    }
    	                    
    	                    double verifiedBalance = accountBalance.getDouble("VerifiedBalance");
    	                    String verifiedString = "$" + String.format(Locale.US, "%.2f", verifiedBalance);
    	                    if (verifiedBalance < 0) {
    	                        verifiedString = "-$" + String.format(Locale.US, "%.2f", Math.abs(verifiedBalance));
    	                    }  
    	                    
    	                    if (textVerified != null) {
    		                    textVerified.setText(verifiedString);
    	                    }
    	                    
    	                    double pendingBalance = accountBalance.getDouble("PendingBalance");
    	                    String pendingString = "$" + String.format(Locale.US, "%.2f", pendingBalance);
    	                    if (pendingBalance < 0) {
    	                    	pendingString = "-$" + String.format(Locale.US, "%.2f", Math.abs(pendingBalance));
    	                    }  
    	                    
    	                    if (textPending != null) {
    		                    textPending.setText(pendingString);
    	                    }
    	                    
    	                    double lifetimeBalance = accountBalance.getDouble("LifetimeCashBackBalance");
    	                    
	                        TextView textLifetime = (TextView) getView().findViewById(R.id.lifetimePaidText);
    	                    String lifetimeString = "$" + String.format(Locale.US, "%.2f", lifetimeBalance);
    	                    if (textLifetime != null) {
    	                    	textLifetime.setText(lifetimeString);
    	                    }
    	                }
    	            } 
    	
    	            catch (Exception e) {
    	                e.printStackTrace();
    	            }	
    			}
        } 
        });
		
		}

	private void getCBActivity(final TableLayout table, final String startDate, final String endDate) {
		if (getView() != null) {
			final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.cbProgressBar);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.bringToFront();
			}
	
			while(table != null && table.getChildCount() > 1) {
				table.removeViewAt(1); //remove all except the first row (header)
			}
	
				new Thread(new Runnable() { 
					public void run() {
						try {
							String tripsHttp = controller.wsURLBase + "GetCashbackActivity";
							// No limit when a date range is given
							String maxTrips = !startDate.isEmpty() ? "" : "10";
		
							String requestParameters = "&startDate=" + startDate + "&endDate=" + endDate + "&max=" + maxTrips;
	
							HttpsURLConnection tripsURLConnection = controller.networkController.createHttpsUrlConnectionPost(tripsHttp, requestParameters, false); 
							String tripsServerResponse = controller.networkController.getResponseString(tripsURLConnection);
							JSONObject tripsObject = new JSONObject(tripsServerResponse);
							final JSONArray cbActivity = tripsObject.getJSONArray("CashbackActivity");
							controller.currentTrips = cbActivity;
		
							//put the result on the UI thread
							controller.runOnUiThread(new Runnable() {
							public void run() {
								if (cbActivity.length()==0) {
									if (!startDate.isEmpty() && table != null) {
										  TextView noDateResult = new TextView(table.getContext());
										  noDateResult.setText("No cashback activity for the selected date range");
										  noDateResult.setPadding(10, 30, 5, 5);
										  noDateResult.setTextColor(Color.parseColor("#666666"));
										  noDateResult.setTextSize(14);
										  table.addView(noDateResult);
										  TableLayout.LayoutParams params = (TableLayout.LayoutParams) noDateResult.getLayoutParams();
										  params.leftMargin = 50;
										  noDateResult.setLayoutParams(params);
										  if (getView() != null) {
										  LinearLayout loadMoreText = (LinearLayout) getView().findViewById(R.id.loadMoreTrips); 
										  if (loadMoreText != null) {
												loadMoreText.setVisibility(View.INVISIBLE);
										  }
										  }	
									} else if (table != null) {
										  TextView noTripsView = new TextView(table.getContext());
										  noTripsView.setText(R.string.noCBTextItalic);
										  noTripsView.setPadding(10, 20, 25, 20);
										  noTripsView.setTextColor(Color.parseColor("#666666"));
										  noTripsView.setTextSize(14);
										  table.addView(noTripsView);
										  
										
										  TextView noCBLink = new TextView(table.getContext());
										  noCBLink.setText("Learn More About How ShopSaver Works");
										  noCBLink.setPadding(60, 10, 25, 10);
										  noCBLink.setTextColor(Color.parseColor("#2196F3"));
										  noCBLink.setTextSize(14);
										  table.addView(noCBLink);
										  noCBLink.setOnTouchListener(new View.OnTouchListener() {
									            public boolean onTouch(View v,MotionEvent event) {
									                if (event.getAction()==MotionEvent.ACTION_UP)  {
														String wsURL = "https://www.shopsaver.example/welcome/";
														controller.initSimpleWeb(wsURL);
									                }
									                return true;
									            }
									        });
										  
										  TextView browseStoresLink = new TextView(table.getContext());
										  browseStoresLink.setText("Browse all stores");
										  browseStoresLink.setPadding(60, 10, 25, 10);
										  browseStoresLink.setTextColor(Color.parseColor("#2196F3"));
										  browseStoresLink.setTextSize(14);
										  table.addView(browseStoresLink);
										  
										  browseStoresLink.setOnTouchListener(new View.OnTouchListener() {
									            public boolean onTouch(View v,MotionEvent event) {
									                if (event.getAction()==MotionEvent.ACTION_UP)  {
									                	controller.initAllStores(true, false, false);  
									                }
									                return true;
									            }
									        });
										  
										  TextView cbFaqLink = new TextView(table.getContext());
										  cbFaqLink.setText("View Cash Back FAQ");
										  cbFaqLink.setPadding(60, 10, 25, 20);
										  cbFaqLink.setTextColor(Color.parseColor("#2196F3"));
										  cbFaqLink.setTextSize(14);
										  table.addView(cbFaqLink);
										  
										  cbFaqLink.setOnTouchListener(new View.OnTouchListener() {
									            public boolean onTouch(View v,MotionEvent event) {
									                if (event.getAction()==MotionEvent.ACTION_UP)  {
														String wsURL = controller.helpBaseUrl + "/cashback/";
														controller.initSimpleWeb(wsURL); 					               
									                }
									                return true;
									            }
									        });
										  
										  TableLayout.LayoutParams params = (TableLayout.LayoutParams) noTripsView.getLayoutParams();
										  params.leftMargin = 50;
										  noTripsView.setLayoutParams(params);
									}
								}
								
								for (int i = 0; i < cbActivity.length(); i++) 	{	
									if (i < 40) {
										try {
		
		                                    JSONObject cbActivityItem;
		                                    cbActivityItem = cbActivity.getJSONObject(i);
											boolean isEvenIteration = ((i % 2) == 0);
											View tripItem = controller.inflationController.createCBActivity(cbActivityItem, isEvenIteration);							
											table.addView(tripItem);		
											
										} catch (Exception e) {
											e.printStackTrace();
										} 								    
									}
								} // end for loop
								
								if (!startDate.isEmpty()) {
									 final int rowCount = table.getChildCount() - 1;
									 if (rowCount < controller.currentTrips.length()) { 
												final LinearLayout loadMoreTrips = (LinearLayout) getView().findViewById(R.id.loadMoreTrips);
												if (loadMoreTrips != null) {
													loadMoreTrips.setVisibility(View.VISIBLE);
													loadMoreTrips.setOnTouchListener(new View.OnTouchListener() {
												        public boolean onTouch(View v,MotionEvent event) {
												            if (event.getAction()==MotionEvent.ACTION_UP)  {
												            	final TextView loadMoreText = (TextView) getView().findViewById(R.id.loadMoreText);
												                loadMoreText.setText("Loading...");
												                
												                new Handler().postDelayed(new Runnable() {
												                    @Override
												                    public void run() {	          
												                    	int rowCount = table.getChildCount()-1; 	
																		for(int index = rowCount; index < controller.currentTrips.length() && (index < rowCount + 40); index++) {
																			try { 
																				JSONObject cbActivityItem;
		
																				cbActivityItem = cbActivity.getJSONObject(index);

																				boolean isEvenIteration = ((index % 2) == 0);
																				View tripItem = controller.inflationController.createCBActivity(cbActivityItem, isEvenIteration); 												
																				table.addView(tripItem);
																			} catch (Exception e) {
																				e.printStackTrace();
																			}								
																		}			      			        	   
												                    	if ((table.getChildCount()-1) >= controller.currentTrips.length()) {
												                    		loadMoreTrips.setVisibility(View.GONE);
												                    	} 
												                    	
												                    	loadMoreText.setText("Load More");
												                    }
												                }, 200);
												            }
												            return true;
												        }
												    });							
												}
											 } 
								}			
							}
						});
					tripsURLConnection.disconnect();
				} catch (Exception e) {
					System.err.println("Failed to get shopping trips: " + e.getMessage());
					e.printStackTrace();
				}
				controller.runOnUiThread(new Runnable() {
	                public void run() {
	                	if (progressBar != null) {
	                		progressBar.setVisibility(View.GONE);
	                	}
	                }
				});
			}
		}).start();
		}
	}  
							
	private void getBonusActivity(final TableLayout table, final String startDate, final String endDate) {
		if (getView() != null) {
			final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.bonusProgressBar);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.bringToFront();
			}
		
			while(table != null && table.getChildCount() > 1) {
				table.removeViewAt(1); //remove all except the first row (header)
			}
			
			new Thread(new Runnable() { 
				public void run() {
					try {
						String bonusHttp = controller.wsURLBase + "GetBonusActivity";
						// No limit when a date range is given
						String maxTrips = !startDate.isEmpty() ? "" : "10";
		
						String requestParameters = "&startDate=" + startDate + "&endDate=" + endDate + "&max=" + maxTrips;

						HttpsURLConnection tripsURLConnection = controller.networkController.createHttpsUrlConnectionPost(bonusHttp, requestParameters, false);
						String bonusServerResponse = controller.networkController.getResponseString(tripsURLConnection);
						JSONObject tripsObject = new JSONObject(bonusServerResponse);
						final JSONArray bonusActivity = tripsObject.getJSONArray("BonusActivity");
		
						//put the result on the UI thread
						controller.runOnUiThread(new Runnable() {
							public void run() {
								if (bonusActivity.length()==0) {
									if (!startDate.isEmpty()) {
										  TextView noDateResult = new TextView(table.getContext());
										  noDateResult.setText("No bonus activity for the selected date range");
										  noDateResult.setPadding(10, 30, 5, 5);
										  noDateResult.setTextColor(Color.parseColor("#666666"));
										  noDateResult.setTypeface(null, Typeface.ITALIC);
										  noDateResult.setTextSize(14);
										  table.addView(noDateResult);
										  TableLayout.LayoutParams params = (TableLayout.LayoutParams) noDateResult.getLayoutParams();
										  params.leftMargin = 50;
										  noDateResult.setLayoutParams(params);
										  LinearLayout loadMoreText = (LinearLayout) getView().findViewById(R.id.loadMoreTrips); 
										  if (loadMoreText != null) {
										  	loadMoreText.setVisibility(View.INVISIBLE);
										  }
									} else {
										  TextView noTripsView = new TextView(table.getContext());
										  noTripsView.setText("No bonus activity");
										  noTripsView.setPadding(10, 10, 5, 5);
										  noTripsView.setTextColor(Color.parseColor("#666666"));
										  noTripsView.setTextSize(14);
										  table.addView(noTripsView);
										  TableLayout.LayoutParams params = (TableLayout.LayoutParams) noTripsView.getLayoutParams();
										  params.leftMargin = 50;
										  noTripsView.setLayoutParams(params);
										  if (getView() != null) {
										  LinearLayout loadMoreText = (LinearLayout) getView().findViewById(R.id.loadMoreTrips); 
										  if (loadMoreText != null) { 
										  	loadMoreText.setVisibility(View.INVISIBLE);
										  }
										  }
									 }
								}
							
							 
								for (int i = 0; i < bonusActivity.length(); i++) 	{	
									if (i < 40) {
										try {
											JSONObject bonusActivityItem;
											bonusActivityItem = bonusActivity.getJSONObject(i);
		
											boolean isEvenIteration = ((i % 2) == 0);
											View tripItem = controller.inflationController.createBonusActivity(bonusActivityItem, isEvenIteration);							
											table.addView(tripItem);									
										} catch (Exception e) {
											e.printStackTrace();
										} 								    
									}
								}
						
								int rowCount = table.getChildCount()-1;
								if (!startDate.isEmpty() && rowCount < bonusActivity.length()) {
												final LinearLayout loadMoreTrips = (LinearLayout) getView().findViewById(R.id.loadMoreTrips);
												if (loadMoreTrips != null) {
													loadMoreTrips.setVisibility(View.VISIBLE);
													loadMoreTrips.setOnTouchListener(new View.OnTouchListener() {
												        public boolean onTouch(View v,MotionEvent event) {
														        if(event.getAction()==MotionEvent.ACTION_UP)  {
													                	final TextView loadMoreText = (TextView) getView().findViewById(R.id.loadMoreText);
													                	loadMoreText.setText("Loading...");
													                
													                new Handler().postDelayed(new Runnable() {
													                    @Override
													                    public void run() {	   			      			        	   
															                int rowCount = table.getChildCount()-1;
															                for(int index = rowCount; index < bonusActivity.length() && (index < rowCount + 40); index++) {
						     								                    try { 
						                                                         JSONObject bonusActivityItem;
						                                                         bonusActivityItem = bonusActivity.getJSONObject(index);

						    															boolean isEvenIteration = ((index % 2) == 0);
						    															View tripItem = controller.inflationController.createBonusActivity(bonusActivityItem, isEvenIteration); 						    															
						    											  							
						    											  						table.addView(tripItem);
														                    	} catch (Exception e) {
														                    		e.printStackTrace();
														                    	}
															                	}
													                    	if ((table.getChildCount()-1) >= bonusActivity.length()) {
													                    		loadMoreTrips.setVisibility(View.GONE);
													                    	} 
													                    	
													                    	loadMoreText.setText("Load More");
																		}
													                }, 200);
														        }
													        return true;
												        }
												    });
													}							
								} else {
												 
													if (getView() != null) {
														TextView loadMoreText = (TextView) getView().findViewById(R.id.loadMoreText);
														if (loadMoreText != null) {
															loadMoreText.setVisibility(View.INVISIBLE);
														} 
													}
												 
								}
							}
						});
					tripsURLConnection.disconnect();
				} catch (Exception e) {
					System.err.println("Failed to get bonuses: " + e.getMessage());
					e.printStackTrace();
				}
				controller.runOnUiThread(new Runnable() {
	                public void run() {
	                	if (progressBar != null) {
	                		progressBar.setVisibility(View.GONE);
	                	}
	                }
				});
			}
		}).start();
		}
	}

}
