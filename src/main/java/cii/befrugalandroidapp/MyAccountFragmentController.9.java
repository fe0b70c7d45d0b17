package cii.befrugalandroidapp;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import com.facebook.login.LoginManager;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAccountFragmentController extends MainFragment
{
	private JSONArray payableCountries;
	
	private void updateCBBonusesBalanceSection()
	{
		if(this.getView() != null)
		{
			this.controller.networkController.getAccountInfoAsync(new Callable<Void>()
			{
				public Void call()
				{
					controller.runOnUiThread(() -> {
						try
						{
							JSONObject accountBalance = controller.accountInfo.getJSONObject("AccountBalance");
							
							double pendingCashbackBalance = accountBalance.getDouble("PendingCashBackBalance");
							TextView text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.pendingCBText);
							String balanceString = "$" + String.format(Locale.US, "%.2f", pendingCashbackBalance);
							if(pendingCashbackBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(pendingCashbackBalance));
							if(text != null)
								text.setText(balanceString);
							
							double pendingBonusBalance = accountBalance.getDouble("BonusPending");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.pendingBonusText);
							balanceString = "$" + String.format(Locale.US, "%.2f", pendingBonusBalance);
							if(pendingBonusBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(pendingBonusBalance));
							if(text != null)
								text.setText(balanceString);
							
                            double pendingBalance = accountBalance.getDouble("PendingBalance");
                            text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.totalPendingText);
                            balanceString = "$" + String.format(Locale.US, "%.2f", pendingBalance);
                            if(pendingBalance < 0.0)
                                balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(pendingBalance));
                            if(text != null)
                                text.setText(balanceString);

							
							double verifiedCashbackBalance = accountBalance.getDouble("VerifiedCashBackBalance");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.verifiedCBText);
							balanceString = "$" + String.format(Locale.US, "%.2f", verifiedCashbackBalance);
							if(verifiedCashbackBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(verifiedCashbackBalance));
							if(text != null)
								text.setText(balanceString);
							
							double verifiedBonusBalance = accountBalance.getDouble("BonusVerified");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.verifiedBonusText);
							balanceString = "$" + String.format(Locale.US, "%.2f", verifiedBonusBalance);
							if(verifiedBonusBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(verifiedBonusBalance));
							if(text != null)
								text.setText(balanceString);
							
                            double verifiedBalance = accountBalance.getDouble("VerifiedBalance");
                            text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.totalVerifiedText);
                            balanceString = "$" + String.format(Locale.US, "%.2f", verifiedBalance);
                            if(verifiedBalance < 0.0)
                                balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(verifiedBalance));
                            if(text != null)
                                text.setText(balanceString);

                            
							double payableCashbackBalance = accountBalance.getDouble("PayableCashBackBalance");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.payableCBText);
							balanceString = "$" + String.format(Locale.US, "%.2f", payableCashbackBalance);
							if(payableCashbackBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(payableCashbackBalance));
							if(text != null)
								text.setText(balanceString);
							
							double payableBonusBalance = accountBalance.getDouble("PayableBonusBalance");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.payableBonusText);
							balanceString = "$" + String.format(Locale.US, "%.2f", payableBonusBalance);
							if(payableBonusBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(payableBonusBalance));
							if(text != null)
								text.setText(balanceString);
							
                            double payableBalance = accountBalance.getDouble("PayableBalance");
                            text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.totalPayableText);
                            balanceString = "$" + String.format(Locale.US, "%.2f", payableBalance);
                            if(payableBalance < 0.0)
                                balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(payableBalance));
                            if(text != null)
                                text.setText(balanceString);

                            
							double totalCBBalance = accountBalance.getDouble("TotalCashbackBalance");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.totalCBText);
							balanceString = "$" + String.format(Locale.US, "%.2f", totalCBBalance);
							if(totalCBBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(totalCBBalance));
							if(text != null)
								text.setText(balanceString);
							
							double totalBonusBalance = accountBalance.getDouble("BonusBalance");
							text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.totalBonusText);
							balanceString = "$" + String.format(Locale.US, "%.2f", totalBonusBalance);
							if(totalBonusBalance < 0.0)
								balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(totalBonusBalance));
							if(text != null)
								text.setText(balanceString);
							
                            double totalBalance = accountBalance.getDouble("TotalBalance");
                            text = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.totalText);
                            balanceString = "$" + String.format(Locale.US, "%.2f", totalBalance);
                            if(totalBalance < 0.0)
                                balanceString = "-$" + String.format(Locale.US, "%.2f", Math.abs(totalBalance));
                            if(text != null)
                                text.setText(balanceString);

                            
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					});
					
					return null;
				}
			});
		}
	}
	
	private void disassociateGoogle()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = controller.wsURLBase + "DeassociateGoogle";
					
					HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionPost(url, null, false);
					controller.networkController.getResponseString(connection);
					connection.disconnect();
					
					controller.networkController.getAccountInfoInline();
                    controller.googleSignOut();
				}
				catch(Exception e)
				{
					System.err.println("Failed to get featured stores: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}
	private void disassociateFacebook()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = controller.wsURLBase + "DeassociateFacebook";
					
					HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionPost(url, null, false);
					controller.networkController.getResponseString(connection);
					connection.disconnect();
					
					controller.networkController.getAccountInfoInline();
					LoginManager.getInstance().logOut();
				}
				catch(Exception e)
				{
					System.err.println("Failed to get featured stores: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}

    private void disassociateApple()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String url = controller.wsURLBase + "DeassociateApple";

                    HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionPost(url, null, false);
                    controller.networkController.getResponseString(connection);
                    connection.disconnect();

                    controller.networkController.getAccountInfoInline();
                    controller.googleSignOut();
                }
                catch(Exception e)
                {
                    System.err.println("Failed to get disassociate Apple: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }
	private void launchFBLogin()
	{
		this.controller.fbAssociateLaunch(new Callable<Void>()
		{
			@Override
			public Void call()
			{
				controller.updateProfilePage();
				
				return null;
			}
		});
	}
	
	private void getShoppingTrips(TableLayout table, String start, String end)
	{
		if(this.getView() != null)
		{
			final ProgressBar bar = (ProgressBar)this.getView().findViewById(R.id.progressBar);
			if(bar != null)
			{
				bar.setVisibility(View.VISIBLE);
				bar.bringToFront();
			}
			
			while(table.getChildCount() > 1)
				table.removeViewAt(1);
			
			final MyAccountFragmentController accountController = this;
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						String url = controller.wsURLBase + "GetShoppingTrips";
						
						// Without a date range only the most recent trips are requested
						String max = "";
						if(start.isEmpty())
							max = "12";
							
						HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionPost(url, "&startDate=" + start + "&endDate=" + end + "&max=" + max, false);
						String responseString = controller.networkController.getResponseString(connection);
						JSONArray responseArray = new JSONObject(responseString).getJSONArray("ShoppingTrips");
						controller.currentTrips = responseArray;
						
						controller.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								final JSONArray trips = responseArray;
								
								if(trips.length() == 0)
								{
									if(!start.isEmpty())
									{
										TextView normalMessage = new TextView(table.getContext());
										normalMessage.setText("No shopping trips for the selected date range");
										normalMessage.setPadding(10, 10, 5, 5);
										normalMessage.setTextColor(Color.parseColor("#666666"));
										normalMessage.setTextSize(14);
										table.addView(normalMessage);
										
										TableLayout.LayoutParams params = (TableLayout.LayoutParams)normalMessage.getLayoutParams();
										params.leftMargin = 50;
										normalMessage.setLayoutParams(params);
										
										LinearLayout loadMoreBox = (LinearLayout)MyAccountFragmentController.this.getView().findViewById(R.id.loadMoreTrips);
										if(loadMoreBox != null)
											loadMoreBox.setVisibility(View.INVISIBLE);
									}
									else
									{
										initNoShoppingTripsPage();
									}
								}
								
								for(int i = 0; i < trips.length() && i < 40; ++i)
								{
									try
									{
										JSONObject trip = trips.getJSONObject(i);
										View tripElement = controller.inflationController.createShoppingTrip(trip, i % 2 == 0,
                                                accountController);
										table.addView(tripElement);
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
								
								if(!start.isEmpty())
								{
									if(table.getChildCount() - 1 < controller.currentTrips.length())
									{
										LinearLayout loadMoreBox = (LinearLayout)MyAccountFragmentController.this.getView().findViewById(R.id.loadMoreTrips);
										if(loadMoreBox != null)
										{
											loadMoreBox.setVisibility(View.VISIBLE);
											loadMoreBox.setOnTouchListener(new View.OnTouchListener()
											{
												@Override
												public boolean onTouch(View view, MotionEvent event)
												{
													if(event.getAction() == MotionEvent.ACTION_UP)
														{
														TextView loadMoreText = (TextView)MyAccountFragmentController.this.getView().findViewById(R.id.loadMoreText);
														loadMoreText.setText("Loading...");
														
														new Handler().postDelayed(new Runnable()
														{
															@Override
															public void run()
															{
																int tableRows = table.getChildCount() - 1;
																for(int i = tableRows; i < controller.currentTrips.length() && i < tableRows + 40; ++i)
																{
																	try
																	{
																		JSONObject trip = trips.getJSONObject(i);
                                                                        View tripElement = controller.inflationController.
                                createShoppingTrip(trip, i % 2 == 0, accountController);
																		table.addView(tripElement);
																	}
																	catch(Exception e)
																	{
																		e.printStackTrace();
																	}
																}
																
																if(table.getChildCount() - 1 >= controller.currentTrips.length())
																	loadMoreBox.setVisibility(View.GONE);
																
																loadMoreText.setText("Load more trips");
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
						
						connection.disconnect();
					}
					catch(Exception e)
					{
						System.err.println("Failed to get shopping trips: " + e.getMessage());
						e.printStackTrace();
					}
					
					controller.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(bar != null)
								bar.setVisibility(View.GONE);
						}
					});
				}
			}).start();
		}
	}
	
	public void getClickoutSalesData(final int clickoutId)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = controller.wsURLBase + "GetClickoutSalesData";
					String args = "&clickoutId=" + clickoutId;
					
					HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionPost(url, args, false);
					String responseString = controller.networkController.getResponseString(connection);
					final JSONObject obj = new JSONArray(responseString).getJSONObject(0);
					
					controller.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								final Dialog dialog = new Dialog(controller);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					            dialog.setContentView(R.layout.money_bag_popup);
					            dialog.setCancelable(true);
					            dialog.setCanceledOnTouchOutside(true);
					            dialog.show();
								
					            String retailerName = obj.getString("RetailerName");
					            double salesAmount = obj.getDouble("salesAmount");
					            String mainText = "Store: <b>" + retailerName + "</b><br>Order Amount: <b>$" + String.format("%.2f", salesAmount);
					            
					            if(salesAmount < 0.0)
					            	mainText = "Store: <b>" + retailerName + "</b><br>Order Amount: <b>-$" + String.format("%.2f", Math.abs(salesAmount));
					            
					            double userAmount = obj.getDouble("UserCommissionAmount");
					
					            if(userAmount < 0.0)
					            	mainText += "</b><br>Cash Back Amount: <b>-$" + String.format("%.2f", Math.abs(userAmount));
					            else
					            	mainText += "</b><br>Cash Back Amount: <b>$" + String.format("%.2f", userAmount) + "</b>";
					            
					            TextView mainTextField = (TextView)dialog.findViewById(R.id.mainText);
					            if(mainTextField != null)
					            	mainTextField.setText(Html.fromHtml(mainText));
					            
								TextView linkText = (TextView)dialog.findViewById(R.id.linkText);
								if(linkText != null)
								{
									linkText.setOnTouchListener(new View.OnTouchListener()
									{
										public boolean onTouch(View view, MotionEvent event)
										{
										    int action = event.getAction();
										    
										    switch (action)
										    {
										        case MotionEvent.ACTION_UP:
										        {
										        	dialog.dismiss();
										        	startCashBackHistory();
										        	break;
										        }
										    }
										    return true;
										}
									});
												
								}
								
								View cancelButton = dialog.findViewById(R.id.cancelButton);
								if(cancelButton != null)
								{
									cancelButton.setOnTouchListener(new View.OnTouchListener()
									{
										public boolean onTouch(View view, MotionEvent event)
										{
										    int action = event.getAction();
										    
										    switch (action)
										    {
										       case MotionEvent.ACTION_UP:
										       {
										           dialog.cancel();
										           view.performClick();
										       }
										    }
										    return true;
										}
									});
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					});
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void initNoShoppingTripsPage()
	{
		if(this.getView() != null)
		{
			View normalContent = this.getView().findViewById(R.id.normalContent);
	
			if(normalContent != null)
				normalContent.setVisibility(View.GONE);
			
			View noShoppingTripsContent = this.getView().findViewById(R.id.noTripsContent);
			
			if(noShoppingTripsContent != null)
				noShoppingTripsContent.setVisibility(View.VISIBLE);
			
			ImageView tooltip2 = (ImageView)this.getView().findViewById(R.id.shoppingTripsTooltip2);
			if(tooltip2 != null)
			{
				tooltip2.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View view, MotionEvent event)
					{
						if(event.getAction() == MotionEvent.ACTION_UP)
						{
							BottomDialogFragment frag = new BottomDialogFragment("Shopping Trips : ",
									getString(R.string.tooltip_shoppingtrips));
							frag.show(controller.
									getSupportFragmentManager(), "Custom Bottom Sheet");
						}
						
						return true;
					}
				});
			}
			
			View storeLinkSection = this.getView().findViewById(R.id.browse_stores_link);
			if(storeLinkSection != null)
			{
				storeLinkSection.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View view, MotionEvent event)
					{
						if(event.getAction() == MotionEvent.ACTION_UP)
							controller.initAllStores(true, false, false);
						
						return true;
					}
				});
			}
			
			View categoryLinkSection = this.getView().findViewById(R.id.shop_by_category_link);
			if(categoryLinkSection != null)
			{
				categoryLinkSection.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View view, MotionEvent event)
					{
						if(event.getAction() == MotionEvent.ACTION_UP)
							controller.initAllCategories(true, false);
						
						return true;
					}
				});
			}
			
			TextView learnMoreText = (TextView)this.getView().findViewById(R.id.learnMoreLink);
			learnMoreText.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
				    int action = event.getAction();
				    
				    switch (action)
				    {
				        case MotionEvent.ACTION_UP:
				        {
				        	controller.initSimpleWeb("https://www.cashback-portal.example/help/cashback/");
				        	break;
				        }
				    }
				    return true;
				}
			});
		}
	}
	
	private String formatDate(Calendar date)
	{
		String dateString = (date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.DAY_OF_MONTH) + "/" + date.get(Calendar.YEAR);
		return dateString;
	}
	
	protected void getPayableCountries(final Callable<Void> callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = controller.wsURLBase + "GetPayableCountries";
					HttpsURLConnection connection = controller.networkController.createHttpsUrlConnectionPost(url, null, false);
					String responseString = controller.networkController.getResponseString(connection);
					payableCountries = new JSONArray(responseString);
					connection.disconnect();
					
					controller.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								callback.call();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					});
				}
				catch(Exception e)
				{
					System.err.println("Failed to get payable countries: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}

	
}
