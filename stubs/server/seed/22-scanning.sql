-- Scanning: the dashboard's "Skanowanie" opens container 227000: the products of this area (227001..227003), whose list reads a scanned code (ShowBarcodeScanner 481) in its bar code list column (BarcodeFindType 483 = 3: the code equals one entry; a label and its carton share one code), and its button 'Numery seryjne', which opens container 227020: a code box (BarcodeTextBox 166) whose scan button opens the camera scanner, and the products' instances, read from QR codes "SN:<SerialNumber>" (BarCodeScannerPattern 495; the serial number column, BarcodeFindType 2, takes the QR tag SerialNumber, 498). The code box takes the serial number from such a QR code too.
insert into dbo_Product (ProductId, Name, ShortName, ExternalNumber, BarCodeList, Description) values (227001, 'Skaner ręczny', 'Skaner', 'SK-100', '5901234123457|5901234123464', 'Czytnik kodów'), (227002, 'Etykieta termiczna', 'Etykieta', 'ET-200', '5907777000011', 'Rolka etykiet'), (227003, 'Drukarka mobilna', 'Drukarka', 'DR-300', null, 'Drukarka paragonów'), (227004, 'Etykieta termiczna (karton)', 'Karton etykiet', 'ET-210', '5907777000028|5907777000011', 'Karton rolek etykiet')
go
insert into dbo_ProductInstance (ProductInstanceId, ProductId, SerialNumber, ExternalNumber, Description) values (227001, 227001, 'SKN-0001', 'E-1', 'Skaner w magazynie'), (227002, 227003, 'DRK-0002', 'E-2', 'Drukarka u handlowca')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (13, 3), (118, 3), (181, 3), (481, 3), (483, 3), (495, 3), (498, 3)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (227000, 34, 34, 3, 3, 227000)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (227000, 1, 227, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (227000, 13, -108, 227000, 'Skanowanie')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (227000, 1, 0, 227000, 227000, 1, 0), (227020, 1, 0, 227020, 227020, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (227000, 227000, 6, 227000, 34, 0), (227020, 227020, 6, 227005, 227000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (227000, 227000, 1), (227020, 227020, 1)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (227002, 227002, 'select ProductId, Name, ExternalNumber, BarCodeList from dbo_Product where ProductId between 227000 and 228999 order by Name', 0), (227003, 227003, 'select pi.ProductInstanceId, pi.SerialNumber, p.Name from dbo_ProductInstance pi join dbo_Product p on p.ProductId = pi.ProductId where pi.ProductInstanceId between 227000 and 228999 order by pi.SerialNumber', 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (227010, 227000, 227000, 1, 1, 227010, null), (227005, 227000, 227000, 3, 3, 227005, null), (227002, 227000, 227000, 227002, 60, 227002, 227002), (227020, 227020, 227020, 1, 1, 227020, null), (227001, 227020, 227020, 166, 166, 227001, null), (227003, 227020, 227020, 227003, 60, 227003, 227003)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344080, 13, -108, 227002, 'Produkty ze skanu'), (344081, 13, -108, 227003, 'Egzemplarze ze skanu')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (227010, null, 0, null, null), (227005, 227010, 0, '300px', '50px'), (227002, 227010, 1, null, null), (227020, null, 0, null, null), (227001, 227020, 0, '500px', '120px'), (227003, 227020, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (227010, 118, -108, 227010, 'Skanowanie'), (227011, 45, -108, 227010, '1'), (227013, 13, -108, 227005, 'Numery seryjne'), (227014, 118, -108, 227020, 'Numery seryjne'), (227015, 45, -108, 227020, '1'), (227001, 181, -108, 227001, 'Kod'), (227002, 481, -108, 227002, '1'), (227003, 481, -108, 227003, '1'), (227004, 495, -108, 227003, 'SN:<SerialNumber>'), (227012, 495, -108, 227001, 'SN:<SerialNumber>'), (227007, 483, -130, 227004, '3'), (227008, 483, -130, 227006, '2'), (227009, 498, -130, 227006, 'SerialNumber')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (227002, 227002, 10), (227003, 227003, 10)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (227002, -108, 227002), (227003, -108, 227003)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 227002, 227002, 227000), (-108, 227003, 227003, 227020)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (227002, 'Produkt', 'Name', 1), (227003, 'Indeks', 'ExternalNumber', 1), (227004, 'Kody kreskowe', 'BarCodeList', 1), (227006, 'Numer seryjny', 'SerialNumber', 1), (227007, 'Produkt', 'Name', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (227002, 227002, -130, 227002, 1, 350, 50, 0), (227003, 227002, -130, 227003, 2, 200, 50, 0), (227004, 227002, -130, 227004, 3, 400, 50, 0), (227006, 227003, -130, 227006, 1, 300, 50, 0), (227007, 227003, -130, 227007, 2, 350, 50, 0)
go
-- External scanner: the activity keeps one scan listener, the control that registers last as the window shows (MultiRowList.onWindowVisibilityChanged, in the window's order): in 'Skanowanie' the product list, in 'Numery seryjne' the instance list, which comes after the code box, where the Bluetooth bar code scanner's code is compared whole (it comes without a format, so no QR pattern is applied and no code is refused: MultiRowList.handleBarcodeScanned, ScannedCode.getValueForTag): a bare serial number such as 'DRK-0002' finds its instance, a label 'SN:SKN-0001' finds none. App parameter 106 (the scanner) at the company level: -3270, the device's camera scanner; set to -3271 (a Socket Mobile Bluetooth scanner over ScanAPI), the app starts BarcodeScannerOutsideManager and the application settings list shows the scanner row, which opens EzPairActivity.
insert or ignore into dbo_ParameterDefinitionLevel (ParameterDefinitionLevelId, ParameterDefinitionLevelTypeId, Priority) values (140001, 0, 100)
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (227106, 5, 'Skaner')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (106, 227106, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId) values (227106, 106, 140001)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeEntryId, AttributeId, EntityElementId, EntityId) values (227106, -3270, 227106, 227106, 285)
go
