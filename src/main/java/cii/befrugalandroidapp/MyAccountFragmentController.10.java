package cii.befrugalandroidapp;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MyAccountFragmentController extends MainFragment {
	 
	private TextWatcher curWatcher;
	
	/**
	 * 
	 * sets a change listener on a view to react to 
	 * when an item has been change so that you can make 
	 * the update button visible.
	 * 
	 * @param view - the view being edited
	 * @param s - unused
	 */
	private void setChangedListener(EditText view, String s) {
		if (null != getView()) {
			final TextView view2 = (TextView) getView().findViewById(R.id.updateAddressButton);
			
			view.setImeOptions(EditorInfo.IME_ACTION_DONE);
			view.setSingleLine();
	
			//listener for the done action on the keyboard
			view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
					if(EditorInfo.IME_ACTION_UNSPECIFIED == actionId || EditorInfo.IME_ACTION_DONE == actionId) {
						view.requestFocus();
	            	}
	            	return false;
				}
			});
			
			if(null != curWatcher) 
				view.removeTextChangedListener(curWatcher);
			
			view.addTextChangedListener(curWatcher = new TextWatcher() {
				String beforeSequence = "";
			    public void afterTextChanged(Editable s) {
			    	if(view.getText().toString().equals("Armed Forces-America")) {
		        		view.setText("AF-America");
		        	}
		        	else if(view.getText().toString().equals("Armed Forces-Europe")) {
		        		view.setText("AF-Europe");
		        	}
		        	else if(view.getText().toString().equals("Armed Forces-Pacific")) {
		        		view.setText("AF-Pacific");
		        	}
			    }
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			    	beforeSequence = s.toString();
			    }
			    public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	if(s.toString().equals(beforeSequence))
			    		return;
			    	
			        view2.setBackgroundResource(R.drawable.request_payment_button);
		    		view2.setText("Save Changes");
		    		view2.setTextColor(Color.parseColor("#FFFFFF"));
		    		view2.setVisibility(View.VISIBLE);
		    		
		    		if(null != getView()) {
			    		TextView addressUpdated = (TextView) getView().findViewById(R.id.addressUpdated);
			    		addressUpdated.setVisibility(View.GONE);
		    		}
		    		
		    		if(view.getId() == R.id.state) {
	        			EditText cityTextbox = (EditText) getView().findViewById(R.id.city);
	        			if(null != cityTextbox) {
	        				cityTextbox.requestFocus();
	        				cityTextbox.append("");
	        				cityTextbox.setSelection(cityTextbox.getText().length()); // set cursor position
	        			}
		    		}
		    		else if(view.getId() == R.id.country) {
	        			EditText mobileTextbox = (EditText) getView().findViewById(R.id.phoneNumber);
	        			if(null != mobileTextbox) {
	        				mobileTextbox.requestFocus();
	        				mobileTextbox.append("");
	        				mobileTextbox.setSelection(mobileTextbox.getText().length()); // set cursor position
	        			}
		    		}   
			    }
			});
		}
	}
	
	/**
	 * 
	 * sets a change listener on a spinner to react to 
	 * when an item has been selected so that you can make 
	 * the update button visible.
	 * 
	 * @param view - the spinner being checking for selected item
	 * @param original - the position of the originally selected item
	 * @param showState - whether the state list may be reloaded
	 * @param times - how many times the listeners have been set up
	 */
	private void setSpinnerChanged(AutoCompleteTextView view, final int original, final boolean showState, final int times) {
		if(null != getView()) {
			final TextView view2 = (TextView) getView().findViewById(R.id.updateAddressButton);

			view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
		        	if(selectedItemPosition == original) {
		        		view.setBackgroundResource(R.drawable.login_input_border);
		        	} else {
		        		view2.setBackgroundResource(R.drawable.request_payment_button);
		        		view2.setTextColor(Color.parseColor("#FFFFFF"));
		        		view2.setText("Save Changes");
		        		view2.setVisibility(View.VISIBLE);
		        		TextView addressUpdated = (TextView) getView().findViewById(R.id.addressUpdated);
		        		addressUpdated.setVisibility(View.GONE);
		        	} 
		        	try {
		        		CheckBox checkbox = (CheckBox) getView().findViewById(R.id.apo_fpo_dpo_checkbox);
			        	// are there any states to reload?
			        	if(showState && times > 0) {
			        		boolean hasStateField = true && view.getId() != R.id.state;
			        		if(!checkbox.isChecked()&hasStateField) {
				        		// And make the call to update it
				        	    controller.networkController.getPayableRegions(view.getText().toString(), controller, false, new Callable<Void>() {

									@Override
									public Void call() throws Exception {
										// Set the state dropdown
										AutoCompleteTextView region = (AutoCompleteTextView) getView().findViewById(R.id.state);
					                    
					                    region.setDropDownVerticalOffset(10);
				
					                    List<String> regions = new ArrayList<String>();
				
					                    if(controller.payableRegions.length() > 0) {
					                    	if(region.getVisibility() == View.GONE) {
					                            regions.indexOf("Select State/Region");
					                    		region.setVisibility(View.VISIBLE);
					                    	}
					                    } else {
					                    	region.setVisibility(View.GONE);
					                    	return null;
					                    }

										for(int i = 0; i < controller.payableRegions.length(); i++) {
					                    	regions.add(controller.payableRegions.getString(i));
					                    }        

					                    String[] regionsArray = new String[regions.toArray().length];

				
					                    for(int i = 0; i < regions.size(); i++) {
					                    	regionsArray[i] = regions.get(i);
					                    }                                         
					            		        		                    
					            		region.setAdapter(new StateAdapter(region.getContext(), regionsArray));
					            		region.setText("");
					            		setSpinnerChanged(region, 0, false, times + 1);
										return null;
									}
								});
				        	    return;
			        		}
			        	}
			        	AutoCompleteTextView country = (AutoCompleteTextView) getView().findViewById(R.id.country);
	    				if(null != country) {
				        	// And make the call to update it
				        	controller.networkController.getPayableRegions(country.getText().toString(), controller, false, new Callable<Void>() {

								@Override
								public Void call() throws Exception {
									AutoCompleteTextView region = (AutoCompleteTextView) getView().findViewById(R.id.state);
			                        
			                        if(controller.payableRegions.length() <= 0 ) {
			                        	region.setVisibility(View.GONE);
			                        }                			
			                        else {
			                        	region.setVisibility(View.VISIBLE);
			            				if(view.getId() == R.id.state)
			            					return null;
			            				
			            				List<String> regions = new ArrayList<String>();
			            				for(int i = 0; i < controller.payableRegions.length(); i++) {          					
				                        	regions.add(controller.payableRegions.getString(i));
				                        }  

				                        String[] regionsArray = new String[regions.toArray().length];

				        
				                        for(int i = 0; i < regions.size(); i++) {
				                        	regionsArray[i] = regions.get(i);
				                        }                                         
				                
				        			region.setAdapter(new StateAdapter(region.getContext(), regionsArray));

				        			if(view.getId() != R.id.state) {  
				        				region.setText("");
				        			}
			                    }
								return null;
							}
					
						});
	    				}
	    				setSpinnerChanged(view, view.getListSelection(), true, times + 1);
		        	} catch(Exception ex) { ex.printStackTrace();  }
		        }

		        public void onNothingSelected(AdapterView<?> parent) { }
		    });
		
			if(null != curWatcher) 
				view.removeTextChangedListener(curWatcher);
			
			
			view.addTextChangedListener(curWatcher = new TextWatcher() {
					String beforeSequence = "";
    	            public void beforeTextChanged(CharSequence s, int start,	int count, int after) {
    	            	beforeSequence = s.toString();    
    	            }
    	            public void onTextChanged(CharSequence s, int start, int before,int count) {
    	            	if(s.length() <= 0 | s.toString().equals(beforeSequence))
        	            	return;
    	            	
    	           		view2.setBackgroundResource(R.drawable.request_payment_button);
    		    		view2.setTextColor(Color.parseColor("#FFFFFF"));
    		    		view2.setText("Save Changes");
    	                view2.setVisibility(View.VISIBLE);
    	                TextView addressUpdated = (TextView) getView().findViewById(R.id.addressUpdated);
    	        		addressUpdated.setVisibility(View.GONE);
    	        		CheckBox checkbox = (CheckBox) getView().findViewById(R.id.apo_fpo_dpo_checkbox);
    	        		
    	        		// are there any states to reload?
    	        		boolean hasStateField = true && view.getId() != R.id.state;
    		        	if(showState && times > 0 && (!checkbox.isChecked()&hasStateField)) {
				        	// And make the call to update it
    		        		AutoCompleteTextView country = (AutoCompleteTextView) getView().findViewById(R.id.country);
    		        		controller.networkController.getPayableRegions(country.getText().toString(), controller, false, new Callable<Void>() {

								@Override
								public Void call() throws Exception {
									// Set the state dropdown
									AutoCompleteTextView region = (AutoCompleteTextView) getView().findViewById(R.id.state);
									View woy = (View) getView().findViewById(R.id.stateWrapper);
			
				                    List<String> regions = new ArrayList<String>();
			
				                    if(controller.payableRegions.length() > 0) {
				                    	if(region.getVisibility() == View.GONE) {
				                    		woy.setVisibility(View.VISIBLE);
				                    		region.setVisibility(View.VISIBLE);
				                    	}
				                    } else {
				                    	String [] temp = new String[0];
				                    	region.setAdapter(new StateAdapter(region.getContext(), temp));
				                    	woy.setVisibility(View.GONE);
				                    	return null;
				                    }

									for(int i = 0; i < controller.payableRegions.length(); i++) {
				                    	regions.add(controller.payableRegions.getString(i));
				                    }        

				                    String[] regionsArray = new String[regions.toArray().length];

			
				                    for(int i = 0; i < regions.size(); i++) {
				                    	regionsArray[i] = regions.get(i);
				                    }                                         
				            		        		                    
				            		region.setAdapter(new StateAdapter(region.getContext(), regionsArray));
				            		region.setText("");

				            		setSpinnerChanged(region, 0, false, times + 1);
									return null;
								}
							});
    		        	} else {
    		        		AutoCompleteTextView country = (AutoCompleteTextView) getView().findViewById(R.id.country);
    	    				if(null != country) {
	    		        	    // And make the call to update it
	    		        		controller.networkController.getPayableRegions(country.getText().toString(), controller, false, new Callable<Void>() {

									@Override
									public Void call() throws Exception {
										AutoCompleteTextView region = (AutoCompleteTextView) getView().findViewById(R.id.state);
				                        
				                        if(controller.payableRegions.length() <= 0 ) {
				                            String [] temp = new String[0];
				                    		region.setAdapter(new StateAdapter(region.getContext(), temp));
				                        	getView().findViewById(R.id.stateWrapper).setVisibility(View.GONE);
				                        }                			
				                        else {
				                        	getView().findViewById(R.id.stateWrapper).setVisibility(View.VISIBLE);
				                        	region.setVisibility(View.VISIBLE);	
				            				if(view.getId() == R.id.state)
				            					return null;
				            				
				            				List<String> regions = new ArrayList<String>();
				            				for(int i = 0; i < controller.payableRegions.length(); i++) {          					
					                        	regions.add(controller.payableRegions.getString(i));
					                        }  

					                        String[] regionsArray = new String[regions.toArray().length];

					        
					                        for(int i = 0; i < regions.size(); i++) {
					                        	regionsArray[i] = regions.get(i);
					                        }                                         
					                
					        			region.setAdapter(new StateAdapter(region.getContext(), regionsArray));

					        			if(view.getId() != R.id.state) {  
					        				region.setText("");
					        			}
				                    }
										return null;
									}
	    		        	    });
	    					}
    	    				setSpinnerChanged(view, view.getListSelection(), true, times + 1);
    		        	}
    		        	
    	        		if(view.getId() == R.id.state) {
    	        			EditText cityTextbox = (EditText) getView().findViewById(R.id.city);
    	        			if(null != cityTextbox) {
    	        				cityTextbox.requestFocus();
    	        				cityTextbox.append("");
    	        				cityTextbox.setSelection(cityTextbox.getText().length()); // set cursor position
    	        			}
    		    		}
    		    		else if(view.getId() == R.id.country) {
    	        			EditText mobileTextbox = (EditText) getView().findViewById(R.id.phoneNumber);
    	        			if(null != mobileTextbox) {
    	        				mobileTextbox.requestFocus();
    	        				mobileTextbox.append("");
    	        				mobileTextbox.setSelection(mobileTextbox.getText().length()); // set cursor position
    	        			}
    		    		} 		
    	            }
    	            public void afterTextChanged(Editable s) {
    	            	if(view.getText().toString().equals("Armed Forces-America")) {
    		        		view.setText("AF-America");
    		        	}
    		        	else if(view.getText().toString().equals("Armed Forces-Europe")) {
    		        		view.setText("AF-Europe");
    		        	}
    		        	else if(view.getText().toString().equals("Armed Forces-Pacific")) {
    		        		view.setText("AF-Pacific");
    		        	}
    			    }
	            });
		}
	}

	public boolean updatePressed () {
		if(null != getView()) {
			// First validate  			
			int errorCount = 0;
			
			// Validate the first and last name
			String first = "";
			EditText firstName = (EditText) getView().findViewById(R.id.firstName);

			String last = "";
			String line1 = "";
			String line2 = "";
			String city = "";
			String state = "";
			String zip = "";
			String country = "";
			String phoneNumber = "";
			
			if(null != firstName) {
				first = firstName.getText().toString();
			
				TextInputLayout til = (TextInputLayout) getView().findViewById(R.id.firstNameBox);
				if (first.trim().isEmpty()) {
					til.setErrorEnabled(true);
					til.setError("Required Field");
			    	errorCount++;
				} else {
					til.setErrorEnabled(false);
				}
			}
				
			// Validate last name
			EditText lastName = (EditText) getView().findViewById(R.id.lastName);

			if(null != lastName) {
				last = lastName.getText().toString();
				
				TextInputLayout til1 = (TextInputLayout) getView().findViewById(R.id.lastNameBox);
				if (last.trim().isEmpty()) {
					til1.setErrorEnabled(true);
					til1.setError("Required Field");
			    	errorCount++;
				} else {
					til1.setErrorEnabled(false);
				}
			}
			
			// Validate Address Line 1
			EditText addressLine1 = (EditText) getView().findViewById(R.id.addressLine1);
			if(null != addressLine1) {
				line1 = addressLine1.getText().toString();
				
				TextInputLayout til2 = (TextInputLayout) getView().findViewById(R.id.address1Box);
				if (line1.trim().isEmpty()) {
					til2.setErrorEnabled(true);
					til2.setError("Required Field");
			    	errorCount++;
				} else {
					til2.setErrorEnabled(false);
				}
			}
		
			// Read Address Line 2
			EditText addressLine2 = (EditText) getView().findViewById(R.id.addressLine2);
			if(null != addressLine2) {
				line2 = addressLine2.getText().toString();
			}
			
			// Validate if it is an apo-fpo-dpo address
			CheckBox apo_fpo_dpo_checkbox = (CheckBox) getView().findViewById(R.id.apo_fpo_dpo_checkbox);
			if(null != apo_fpo_dpo_checkbox) {
				// Validate city
				city = ((EditText) getView().findViewById(R.id.city)).getText().toString();
				
				if(!apo_fpo_dpo_checkbox.isChecked()) {
					TextInputLayout til3 = (TextInputLayout) getView().findViewById(R.id.cityTextLayout);
					if (city.isEmpty()) {
						til3.setErrorEnabled(true);
						til3.setError("Required Field");
				    	errorCount++;
					} else {
						til3.setErrorEnabled(false);
					}
				} else {
					// Validate city from dropdown
					city = ((AutoCompleteTextView) getView().findViewById(R.id.citySpinner)).getText().toString();
					TextInputLayout til3p5 = (TextInputLayout) getView().findViewById(R.id.citySpinnerLayout);
					if (city.isEmpty()) {
						til3p5.setErrorEnabled(true);
						til3p5.setError("Required Field");
				    	errorCount++;
					} else {
						til3p5.setErrorEnabled(false);
					}
				}
			} else {
				city = ";";
			}
			
			// Validate zip code
			EditText zipCode = (EditText) getView().findViewById(R.id.zipCode);
			if(null != zipCode) {
				zip = zipCode.getText().toString();				
			}
			
			TextInputLayout til5 = (TextInputLayout) getView().findViewById(R.id.zipCodeBox);
			if (zip.trim().isEmpty()) {
				til5.setErrorEnabled(true);
				til5.setError("Required Field");
		    	errorCount++;
			} else {
				til5.setErrorEnabled(false);
			}
			
			// Validate state
			AutoCompleteTextView stateTxtv = (AutoCompleteTextView) getView().findViewById(R.id.state);
			if(null != stateTxtv.getText())
				state = stateTxtv.getText().toString();
			
        	if(state.equals("AF-America"))
        		state = "Armed Forces-America";
        	else if(state.equals("AF-Europe"))
        		state = "Armed Forces-Europe";
        	else if(state.equals("AF-Pacific"))
        		state = "Armed Forces-Pacific";
        	
			
			// Validate country
			AutoCompleteTextView countryTxtv = (AutoCompleteTextView) getView().findViewById(R.id.country);
			if(null != countryTxtv.getText()) {
				country = countryTxtv.getText().toString();
			}
		
			TextInputLayout til6 = (TextInputLayout) getView().findViewById(R.id.countryBox);
			if (country.trim().isEmpty()) {
				til6.setErrorEnabled(true);
				til6.setError("Required Field");
		    	errorCount++;
			} else {
				til6.setErrorEnabled(false);
			}
			
			// Read phone number
			EditText mobilePhone = (EditText) getView().findViewById(R.id.phoneNumber);
			if(null != mobilePhone) {	
				phoneNumber = mobilePhone.getText().toString();
			}    
			
			// Clear the placeholder selections
        	if(null != state && state.equals("Select State/Region"))
				state = "";
			if(null != country && country.equals("Select Country"))
				country = "";
			
			if(!(null == controller.payableRegions) && controller.payableRegions.length() > 0) {
				TextInputLayout til4 = (TextInputLayout) getView().findViewById(R.id.stateWrapper);
				if (state.trim().isEmpty()) {
					til4.setErrorEnabled(true);
					til4.setError("Required Field");
			    	errorCount++;
				} else {
					til4.setErrorEnabled(false);
				}
			}
			
			// If there was an error found, do not continue, return false so you can reset these edit texts for the user on the UI
			if(errorCount > 0) {  					
				// reset the update button if the error text is present
		        TextView errorText = (TextView) getView().findViewById(R.id.errorText);
				if(null != errorText) {
					resetUpdateButton();
				}

			    return false;
			}else {                    	
				// check if the update button/sign is present
				TextView updateButton = (TextView) getView().findViewById(R.id.updateAddressButton);
				// if the update button is present, then it will be set to, "Saving..."
		        if(null!=updateButton) {
					updateButton.setText("Saving...");
					updateButton.setTextColor(Color.parseColor("#003F80"));
					updateButton.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
					// now send the updated address
			    	updateAddress(first, last, line1, line2, city, state, zip, country, phoneNumber);
				} // otherwise don't update
				
				return true;
			}			
		}
		return false;
	}
    
 
}
