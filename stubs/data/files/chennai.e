[
 {
  "id": "Kapaleeshwarar_Temple",
  "x": 13.0339,
  "y": 80.2698,
  "E1": "Kapaleeshwarar Temple",
  "E2": "Mylapore, Chennai",
  "T1": "கபாலீஸ்வரர் கோயில்",
  "T2": "மயிலாப்பூர், சென்னை",
  "H1": "कपालीश्वरर मंदिर",
  "H2": "मायलापुर, चेन्नई",
  "img": "drv_kapali"
 },
 {
  "id": "Parthasarathy_Temple",
  "x": 13.054,
  "y": 80.277,
  "E1": "Parthasarathy Temple",
  "E2": "Triplicane, Chennai",
  "T1": "பார்த்தசாரதி கோயில்",
  "T2": "திருவல்லிக்கேணி, சென்னை",
  "H1": "",
  "H2": "",
  "img": ""
 },
 {
  "id": "Ashtalakshmi_Temple",
  "x": 12.9987,
  "y": 80.2709,
  "E1": "Ashtalakshmi Temple",
  "E2": "Besant Nagar, Chennai",
  "T1": "",
  "T2": "",
  "H1": "अष्टलक्ष्मी मंदिर",
  "H2": "बेसेंट नगर, चेन्नई",
  "img": "drv_ashtalakshmi"
 },
 {
  "id": "Vadapalani_Murugan_Temple",
  "x": 13.052,
  "y": 80.2121,
  "E1": "Vadapalani Murugan Temple",
  "E2": "Vadapalani, Chennai",
  "T1": "வடபழனி முருகன் கோயில்",
  "T2": "வடபழனி, சென்னை",
  "H1": "",
  "H2": "",
  "img": ""
 },
 {
  "id": "Marundeeswarar_Temple",
  "x": 12.983,
  "y": 80.2594,
  "E1": "Marundeeswarar Temple",
  "E2": "Thiruvanmiyur, Chennai",
  "T1": "மருந்தீஸ்வரர் கோயில்",
  "T2": "திருவான்மியூர், சென்னை",
  "H1": "",
  "H2": "",
  "img": ""
 }
]
